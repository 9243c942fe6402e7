package eu.obdenex.talk.layout;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import eu.obdenex.talk.MainActivity;
import eu.obdenex.talk.VMLog;

/**
 * Twelve-key dial pad laid out as a 4x3 table: 1-9 in rows of three, then * 0 #. Keys are inserted
 * at the address widget's cursor.
 */
public class VmobNumpad extends TableLayout implements AddressAware, View.OnClickListener, View.OnTouchListener, View.OnLongClickListener  {
	private int color;
	private Digit digit[];
	private AddressText mAddress;	// The text widget that receives the digits typed on the pad
	private boolean mPlayDtmf;
	private MainActivity activity;
	
	public VmobNumpad(MainActivity activity) {
		super(activity);
		
		this.activity = activity;
		initView(activity);
	}
	
	public void initView(Context context) {
		// Indexes 0-9 hold the digit of the same value, 10 holds '*' and 11 holds '#'.
		// setBackColor loops over all 12, so the size and this order must stay in step.
		digit = new Digit[12];
		digit[ 0] = new Digit(context, this, '0');
		digit[ 1] = new Digit(context, this, '1');
		digit[ 2] = new Digit(context, this, '2');
		digit[ 3] = new Digit(context, this, '3');
		digit[ 4] = new Digit(context, this, '4');
		digit[ 5] = new Digit(context, this, '5');
		digit[ 6] = new Digit(context, this, '6');
		digit[ 7] = new Digit(context, this, '7');
		digit[ 8] = new Digit(context, this, '8');
		digit[ 9] = new Digit(context, this, '9');
		digit[10] = new Digit(context, this, '*');
		digit[11] = new Digit(context, this, '#');
		
		TableRow row1 = new TableRow(context);
		// Weight 1 on every row splits the pad's height equally among the four rows.
		row1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		row1.addView(digit[1]);
		row1.addView(digit[2]);
		row1.addView(digit[3]);
		this.addView(row1);
		
		TableRow row2 = new TableRow(context);
		row2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		row2.addView(digit[4]);
		row2.addView(digit[5]);
		row2.addView(digit[6]);
		this.addView(row2);
		
		TableRow row3 = new TableRow(context);
		row3.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		row3.addView(digit[7]);
		row3.addView(digit[8]);
		row3.addView(digit[9]);
		this.addView(row3);
		
		TableRow row4 = new TableRow(context);
		row4.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		row4.addView(digit[10]);
		row4.addView(digit[0]);
		row4.addView(digit[11]);
		this.addView(row4);
	}
	
	/**
	 * Sets the text widget that digit clicks will paste the dialed characters to.
	 * @param addrWidget Text on which to paste the dialed digits
	 */
	@Override
	public void setAddressWidget(AddressText addrWidget) {
		mAddress = addrWidget;
	}
	
	/**
	 * Sets the flag determining if the dialpad should play dtmf tones when clicked
	 * or not
	 * @param playTones set to true if it should play tones on buttons clicks, false otherwise
	 */
	public void setDtmf(boolean playTones) { mPlayDtmf = playTones; }
	
	/**
	 * Sets the background color of all digits on the dialpad. The same colour is
	 * restored when a pressed digit is released.
	 * @param color
	 */
	public void setBackColor(int color) {
		this.color = color;
		
		for (int d = 0; d < 12; d++)
			digit[d].setBackgroundColor(color);
	}
	
	/* OnClickListener */
	@Override
	public void onClick(View v) {
		if (mAddress != null) {
			Digit button = (Digit) v;
			char key = button.key;
			
			// A selection start of -1 is taken as no cursor, and the key is appended at the end.
			int typePoint = mAddress.getSelectionStart();
			if(typePoint==-1)
				typePoint = mAddress.length();
			mAddress.insert(typePoint, String.valueOf(key));
		}
	}
	
	/* OnLongClickListener: a long press on '0' at the start inserts '+' */
	@Override
	public boolean onLongClick(View v) {
		if (mAddress != null) {
			Digit button = (Digit) v;
			char key = button.key;
			int typePoint = mAddress.getSelectionStart();
			if(typePoint==-1)
				typePoint = mAddress.length();
			
			// A long press on '0' becomes '+' only at position 0. Anywhere else the long press
			// inserts the key just as a click does.
			if (typePoint == 0 && key == '0'){
				mAddress.insert(typePoint, "+");
			} else {
				mAddress.insert(typePoint, String.valueOf(key));
			}
		}
		
		// Returning true consumes the long press, so the click handler does not insert the key a
		// second time.
		return true;
	}
	
	/* OnTouchListener: plays the dtmf tone while a digit is held down */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		boolean eventconsumed = false;
		
		switch(action) {
			// a gesture taken over by a parent ends the key like a release
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				if(mPlayDtmf) {
					// Sending '\0' on release ends the tone started with the key on ACTION_DOWN.
					activity.callDtmf( '\0');
				}
				
				// Restores the colour from setBackColor. Until that is called, color is 0, which
				// is fully transparent.
				v.setBackgroundColor(color);
				break;
			}
			
			case MotionEvent.ACTION_DOWN: {
				if(mPlayDtmf) {
					Digit button = (Digit) v;
					activity.callDtmf(button.key);
				}
	
				v.setBackgroundColor(0xff66baf9);			
				break;
			}
		}
		
		// With tones on, the touch is consumed, so the view's own click and long-click handling
		// does not run for it. With tones off, the touch passes on.
		if (mPlayDtmf)
			eventconsumed = true;
		else
			eventconsumed = false;
		
		return eventconsumed;
	}
	
	private static void vmlog(String msg) { VMLog.log(msg); }
}
