/*
 * Draws a red rounded badge sized to its text, with the text in white and centred; onMeasure sets
 * the size and corner radius that onDraw then uses.
 */
package eu.obdenex.talk.layout;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.widget.TextView;

import eu.obdenex.talk.VMLog;

public class IndicView extends TextView{

	float	radius;
	RectF	rect = new RectF(0f, 0f , 0f , 0f);
	TextPaint paint = new TextPaint();
	Paint.FontMetrics fm = new Paint.FontMetrics();

	public IndicView(Activity c) {
		super(c);
	}

	@Override
	protected void onMeasure(int w, int h)
	{
		// The parent's measure specs are ignored. Height is font ascent plus padding, and width is
		// at least that height, so a single digit gives a square. Example: height 30 gives radius
		// 7, because th / 4 is integer division.
		TextPaint p = getPaint();
		p.getFontMetrics(fm);
		//calc text dim
		int tw = (int)Math.ceil(p.measureText(getText().toString())) + getPaddingLeft() + getPaddingRight();
		int th = (int)Math.ceil(-fm.ascent) + getPaddingTop() + getPaddingBottom();
		if (tw < th) tw = th;
		setMeasuredDimension(tw, th);
		rect.right = tw;
		rect.bottom = th;
		radius = th / 4;
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	//draw rect
    	paint.set(getPaint());
    	paint.setStyle(Paint.Style.FILL);
    	paint.setARGB(255, 255, 0, 0);
    	canvas.drawRoundRect(rect, radius, radius, paint);
    	//draw text
    	CharSequence s = getText();
    	if (s == null || s.length() <= 0) return;
    	paint.setARGB(255, 255, 255, 255);
    	paint.setTextAlign(Paint.Align.CENTER);
    	// The baseline sits one ascent below the top padding, raised by 2 pixels.
    	canvas.drawText(s, 0, s.length(), getMeasuredWidth() / 2, getPaddingTop() - fm.ascent - 2, paint);
    }

	private static void vmlog(String s)
	{
		VMLog.log(s);
	}
}
