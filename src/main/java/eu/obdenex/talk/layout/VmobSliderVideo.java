/*
 * Draws a single left-hand drag handle on a white track and reports a completed drag to a
 * VmobSliderListener. A touch that starts on the left half moves the handle with the finger.
 * Releasing on the right half fires onLeftHandleTriggered with the slider's ID; any other release
 * sends the handle back to the start.
 */
package eu.obdenex.talk.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import eu.obdenex.talk.R;

//-----------------------------------------------------------------------------
public class VmobSliderVideo extends View {
//-----------------------------------------------------------------------------
	private static final int RADIUS = 30;
	
	private int X0 = -1;
	
	private VmobSliderListener listener;
	
	private int sliderID;
	private Drawable leftSliderImg;
	private int leftSliderMove;
	
	private Paint paint;
	
	//-----------------------------------------------------------------------------
	public VmobSliderVideo(Context context, VmobSliderListener listener, int slider) {
	//-----------------------------------------------------------------------------
		super(context);
		
		this.listener = listener;
		sliderID = slider;
		
		leftSliderImg = (this.getResources().getDrawable( R.drawable.slider_video ));
		leftSliderMove = 0;
		
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setARGB(255, 255, 255, 255);
	}
	
	//-----------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas) {
	//-----------------------------------------------------------------------------
		int H = getHeight();

		// The track runs from the left edge to the handle's right side, H plus the offset. The
		// rectangle after it covers the rounded left corners, so only the leading end stays round.
		canvas.drawRoundRect(0, 0, H + leftSliderMove, H, RADIUS, RADIUS, paint);
		canvas.drawRect(0, 0, RADIUS, H, paint);
		
		leftSliderImg.setBounds(leftSliderMove, 0, leftSliderMove + H, H);
		leftSliderImg.draw( canvas );
	}
	
	@Override
	//-----------------------------------------------------------------------------
	public boolean onTouchEvent(MotionEvent event) {
	//-----------------------------------------------------------------------------
		boolean handled;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:{
				X0 = (int) event.getX();
				handled = true;
				break;
			}
			
			case MotionEvent.ACTION_MOVE:{
				int w = this.getWidth();
				int x1 = (int) event.getX();
				
				// Only drags that began left of centre move the handle. For example, width 600,
				// down at 100 and the finger at 250 give an offset of 150; moving left of the
				// start point clamps the offset to 0.
				if (X0 < w / 2) {
					leftSliderMove = x1 - X0;
					if (leftSliderMove < 0)
						leftSliderMove = 0;
					
					invalidate();
				}
				handled = true;
				break;      
			}
			
			case MotionEvent.ACTION_UP:{
				int w = this.getWidth();
				int x1 = (int) event.getX();
				
				// On a trigger the offset is left unchanged, so the handle stays drawn where it
				// was released.
				if ((X0 < w / 2) && (x1 > w / 2)) {
					if (listener != null)
						listener.onLeftHandleTriggered(sliderID);
				}
				else {
					leftSliderMove = 0;
					invalidate();
				}
				handled = true;
				break;      
			}
			
			default:{
				handled = false;
			}
		}

		return handled;
	}
}
