/*
 * A numpad key cell that stretches evenly within a table row and sends touches, clicks and, for
 * '0' only, long clicks to the given numpad.
 */
package eu.obdenex.talk.layout;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TableRow;
import android.widget.TextView;

public class Digit extends TextView {
	public char key;

	public Digit(Context ctx, VmobNumpad numpad, char c) {
		super(ctx);
		key = c;
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.MATCH_PARENT, 1.0f);
		lp.setMargins(1, 1, 1, 1);
		setLayoutParams(lp);
		setGravity(Gravity.CENTER);
		setText(String.valueOf(key));
		setTextColor(0xff000000);
		setOnTouchListener(numpad);
		setOnClickListener(numpad);
		if(key == '0')
			setOnLongClickListener(numpad);
	}

	@Override
	protected void onMeasure(int wspec, int hspec) {
		super.onMeasure(wspec, hspec);
		// Text tracks the measured height: a 90px key gets 30px text.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, getMeasuredHeight() / 3);
	}
}
