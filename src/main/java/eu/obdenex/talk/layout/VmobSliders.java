/*
 * A two-handle slider: a left handle dragged right and, when built for answering, a right handle
 * dragged left, each reported to a VmobSliderListener with the slider's ID. Touch events set one
 * drag offset at a time and request a redraw. onDraw uses the offsets to tell whether the left
 * handle, the right handle or neither is being dragged, and fills white behind the moving handle.
 * Without the answer flag, only the video image is shown on the left and right-side drags do
 * nothing.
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
public class VmobSliders extends View {
//-----------------------------------------------------------------------------	
	private int X0 = -1; // INVALID COORDINATE
	
	private int sliderID;
	private Drawable leftSliderImg, rightSliderImg;
	private int leftSliderMove, rightSliderMove;
	
	private VmobSliderListener listener;
	
	private Paint paint;
	
	//-----------------------------------------------------------------------------
	public VmobSliders(Context context, VmobSliderListener listener, int slider, boolean answer) {
	//-----------------------------------------------------------------------------
		super(context);
		
		sliderID = slider;
		
		if (answer) {
			leftSliderImg = (this.getResources().getDrawable( R.drawable.slider_left ));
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
	
		// At most one offset is above zero, because each move zeroes the other. The right offset
		// only grows when rightSliderImg exists, so the second branch never draws a null image.
		if (leftSliderMove > 0) {
			if (rightSliderImg != null) {
				rightSliderImg.setBounds(W - H, 0, W, H);
				rightSliderImg.draw(canvas);
			}
					
			canvas.drawRect(0, 0, leftSliderMove, H, paint);
			
			leftSliderImg.setBounds(leftSliderMove, 0, leftSliderMove + H, H);
			leftSliderImg.draw( canvas );
		}
		else if (rightSliderMove > 0) {
			leftSliderImg.setBounds(0, 0, H, H);
			leftSliderImg.draw(canvas);
			
			canvas.drawRect(W - rightSliderMove, 0, W, H, paint);
			// The handle sits just left of the filled area. For example, W 600, H 96 and offset
			// 100 fill 500 to 600 and place the handle at 404 to 500.
			rightSliderImg.setBounds(W - rightSliderMove - H, 0, W - rightSliderMove, H);
			rightSliderImg.draw( canvas );
		}
		else {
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
				
				// The half where the finger went down picks the handle; a down exactly at w/2
				// counts as the right half.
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
					
					// A trigger needs the release to be on the opposite half from the start. With
					// width 600, down at 100 and up at 350 fires the left handle, while down at
					// 550 and up at 200 fires the right one; a start at exactly 300 matches
					// neither.
					if ((X0 < w / 2) && (x1 > w / 2)) {
						listener.onLeftHandleTriggered(sliderID);
					}
					else if ((rightSliderImg != null) && (X0 > w / 2) && (x1 < w / 2)) {
						listener.onRightHandleTriggered(sliderID);
					}
				}
				// Both handles snap back after every release, whether triggered or not, even when
				// no listener is set.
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
