package eu.obdenex.talk.layout;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class EraseButton extends ImageView
                        implements View.OnClickListener,
				View.OnLongClickListener {
	private AddressText address;

	public EraseButton(Context ctx, AddressText a) {
		super(ctx);
		address = a;
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	/**
	 * Removes the character before the cursor, or the last one without a cursor. Empty text or
	 * position 0 does nothing.
	 */
	public void onClick(View v) {
		String addr = address.getText().toString();
		if(addr.length() <= 0)
			return;
		int pos = address.getSelectionStart();
		if(pos == -1)
			pos = address.getEditableText().length();
		if(pos > 0)
			address.getEditableText().delete(pos - 1, pos);
	}

	/**
	 * A long press clears the whole address.
	 */
	public boolean onLongClick(View v) {
		address.clear();
		return true;
	}
}
