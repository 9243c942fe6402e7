/*
 * Works like VmobSliders, with a left handle dragged right and a right handle dragged left, but
 * the white area behind the left handle is a rounded track, shown while idle as a pad under the
 * left handle. A drag that starts on one half moves that side's handle and zeroes the other
 * offset. Releasing on the opposite half calls onLeftHandleTriggered or onRightHandleTriggered
 * with the slider's ID, and every release resets both offsets. Without the answer flag, only the
 * video image appears on the left and right-side drags do nothing.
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
public class VmobSlidersNew extends View {
//-----------------------------------------------------------------------------	
	private int X0 = -1; // INVALID COORDINATE
	
	private int sliderID;
	private Drawable leftSliderImg, rightSliderImg;
	private int leftSliderMove, rightSliderMove;
	
	private VmobSliderListener listener;
	
	private Paint paint;
	
	//-----------------------------------------------------------------------------
	public VmobSlidersNew(Context context, VmobSliderListener listener, int slider, boolean answer) {
	//-----------------------------------------------------------------------------
		super(context);
		
		sliderID = slider;
		
		if (answer) {
			leftSliderImg = (this.getResources().getDrawable( R.drawable.slider_left_new ));
			rightSliderImg = (this.getResources().getDrawable( R.drawable.slider_right ));
		}
		else {
			leftSliderImg = (this.getResources().getDrawable( R.drawable.slider_video ));
			rightSliderImg = null;
		}
		
		leftSliderMove = rightSliderMove = 0;
		
		this.listener = listener;
		
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setARGB(255, 255, 255, 255);
	}
	
	//-----------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas) {
	//-----------------------------------------------------------------------------
		int W = getWidth();
		int H = getHeight();
	
		if (leftSliderMove > 0) {
			if (rightSliderImg != null) {
				rightSliderImg.setBounds(W - H, 0, W, H);
				rightSliderImg.draw(canvas);
			}

			// rounded track end, squared off on the left side
			canvas.drawRoundRect(0, 0, H + leftSliderMove, H, 30, 30, paint);
			// Squares off everything but the last 30 px. For example, H 96 and offset 50 give a
			// rounded rect to 146 and a square fill to 116, leaving only the right end curved.
			canvas.drawRect(0, 0, leftSliderMove + H - 30, H, paint);
			
			leftSliderImg.setBounds(leftSliderMove, 0, leftSliderMove + H, H);
			leftSliderImg.draw( canvas );
		}
		else if (rightSliderMove > 0) {
			leftSliderImg.setBounds(0, 0, H, H);
			leftSliderImg.draw(canvas);
			
			canvas.drawRect(W - rightSliderMove, 0, W, H, paint);
			rightSliderImg.setBounds(W - rightSliderMove - H, 0, W - rightSliderMove, H);
			rightSliderImg.draw( canvas );
		}
		else {
			// The idle pad is the same shape with an offset of 0: a rounded H by H square whose
			// left part is squared by the fill up to H - 30.
			canvas.drawRoundRect(0, 0, H, H, 30, 30, paint);
			canvas.drawRect(0, 0, H - 30, H, paint);
			
			leftSliderImg.setBounds(0, 0, H, H);
			leftSliderImg.draw(canvas);
			
			if (rightSliderImg != null) {
				rightSliderImg.setBounds(W - H, 0, W, H);
				rightSliderImg.draw(canvas);
			}
		}
	}
	
	@Override
	//-----------------------------------------------------------------------------
	public boolean onTouchEvent(MotionEvent event) {
	//-----------------------------------------------------------------------------
		boolean handled = false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:{
				X0 = (int) event.getX();
				handled = true;
				break;
			}
			
			case MotionEvent.ACTION_MOVE:{
				int w = this.getWidth();
				int x1 = (int) event.getX();
				
				// For example, width 600, down at 550 and the finger at 400 give a right offset of
				// 150. A down at exactly 300 drags the right handle, but its release can never
				// trigger it, because neither strict comparison below holds.
				if (X0 < w / 2) {
					leftSliderMove = x1 - X0;
					if (leftSliderMove < 0)
						leftSliderMove = 0;
					rightSliderMove = 0;
				}
				else if (rightSliderImg != null){
					rightSliderMove = X0 - x1;
					if (rightSliderMove < 0)
						rightSliderMove = 0;
					leftSliderMove = 0;
				}
				invalidate();
				handled = true;
				break;      
			}
			
			case MotionEvent.ACTION_UP:{
				if (listener != null) {
					int w = this.getWidth();
					int x1 = (int) event.getX();
					
					if ((X0 < w / 2) && (x1 > w / 2)) {
						listener.onLeftHandleTriggered(sliderID);
					}
					else if ((rightSliderImg != null) && (X0 > w / 2) && (x1 < w / 2)) {
						listener.onRightHandleTriggered(sliderID);
					}
				}
				leftSliderMove = rightSliderMove = 0;
				invalidate();
	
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
