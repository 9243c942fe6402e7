/*
 * Phone keypad with twelve keys in a 4x3 grid in telephone order, with * 0 # in the last row. A
 * key tap inserts the key's character at the cursor of the address field given to
 * setAddressWidget. A touch also highlights the key and, depending on setDtmf, sends the tone in
 * the call and/or plays it locally until release. Every handler casts the touched view to Digit
 * and reads its key field.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.linphone.LinphoneManager;
import org.linphone.VMLog;
import org.linphone.core.LinphoneCore;

public class VmobNumpad extends TableLayout implements AddressAware, View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {

	private AddressText mAddress = null;
	private boolean mPlayDtmf;
	private boolean mSendDtmf;
	private Digit[] digit;
	private int color;

	private void vmlog(String s)
	{
		VMLog.log(s);
	}

	public VmobNumpad(Context context) {
		super(context);
		initView(context);
	}

	public VmobNumpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public void initView(Context context) {
		// Keys are indexed by value: 0-9 are the digits, 10 is * and 11 is #. The rows below add
		// them in dialling order.
		digit = new Digit[12];
		digit[0] = new Digit(context, this, '0');
		digit[1] = new Digit(context, this, '1');
		digit[2] = new Digit(context, this, '2');
		digit[3] = new Digit(context, this, '3');
		digit[4] = new Digit(context, this, '4');
		digit[5] = new Digit(context, this, '5');
		digit[6] = new Digit(context, this, '6');
		digit[7] = new Digit(context, this, '7');
		digit[8] = new Digit(context, this, '8');
		digit[9] = new Digit(context, this, '9');
		digit[10] = new Digit(context, this, '*');
		digit[11] = new Digit(context, this, '#');

		TableRow row1 = new TableRow(context);
		// Each row has weight 1, so the four rows share the numpad's height equally.
		row1.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
		row1.addView(digit[1]);
		row1.addView(digit[2]);
		row1.addView(digit[3]);
		addView(row1);

		TableRow row2 = new TableRow(context);
		row2.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
		row2.addView(digit[4]);
		row2.addView(digit[5]);
		row2.addView(digit[6]);
		addView(row2);

		TableRow row3 = new TableRow(context);
		row3.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
		row3.addView(digit[7]);
		row3.addView(digit[8]);
		row3.addView(digit[9]);
		addView(row3);

		TableRow row4 = new TableRow(context);
		row4.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
		row4.addView(digit[10]);
		row4.addView(digit[0]);
		row4.addView(digit[11]);
		addView(row4);
	}

	@Override
	public void setAddressWidget(AddressText address) {
		mAddress = address;
	}

	public void setDtmf(boolean play, boolean send) {
		mPlayDtmf = play;
		mSendDtmf = send;
	}

	/**
	 * The colour is kept so that onTouch can restore it after the pressed highlight.
	 */
	public void setBackColor(int c) {
		color = c;
		for (int i=0; i<12; i++)
			digit[i].setBackgroundColor(c);
	}

	/**
	 * Inserts at the selection start without replacing any selected text, and does nothing until
	 * an address widget is set.
	 */
	public void onClick(View v) {
		if (mAddress != null) {
			char key = ((Digit)v).key;
			int lBegin = mAddress.getSelectionStart();
			if (lBegin == -1) { // no selection
				lBegin = mAddress.length();
			}
			mAddress.getEditableText().insert(lBegin, String.valueOf(key));
		}
	}

	public boolean onLongClick(View v) {
		if (mAddress != null) {
			char key = ((Digit)v).key;
			int lBegin = mAddress.getSelectionStart();
			if (lBegin == -1) { // no selection
				lBegin = mAddress.length();
			}
			// A long press on 0 as the first character enters +, and elsewhere a long press
			// inserts the key as a tap does. Returning true consumes the long press, so no click
			// follows it.
			if (lBegin == 0 && key == '0')
				mAddress.getEditableText().insert(lBegin, "+");
			else
				mAddress.getEditableText().insert(lBegin, String.valueOf(key));
		}
		return true;
	}

	/**
	 * Returning false lets the click and long-click handlers see the same touch. A local tone is
	 * stopped only on release or cancel.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int act = event.getAction();
		if (act == MotionEvent.ACTION_DOWN) {
			if (mSendDtmf) {
				dtmfSend(((Digit)v).key);
			}
			if (mPlayDtmf) {
				dtmfPlay(((Digit)v).key);
			}
			v.setBackgroundColor(0xff66baf9);
		} else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
			if (mPlayDtmf) {
				dtmfStop();
			}
			v.setBackgroundColor(color);
		}
		return false;
	}

	/**
	 * Records whether a local tone is playing, so dtmfPlay stops the previous tone first and
	 * dtmfStop calls stopDtmf only once.
	 */
	private boolean isDtmfStarted=false;

	private void dtmfSend(char key) {
		// Nothing is sent while no core is available.
		LinphoneCore lc = LinphoneManager.getLc();
		if (lc != null) {
			lc.sendDtmf(key);
		}
	}

	private void dtmfPlay(char key) {
		LinphoneCore lc = LinphoneManager.getLc();
		if (lc != null) {
			if(isDtmfStarted) {
				lc.stopDtmf();
			}
			lc.playDtmf(key, -1);
			isDtmfStarted = true;
		}
	}

	private void dtmfStop() {
		if(isDtmfStarted) {
			isDtmfStarted=false;
			LinphoneCore lc = LinphoneManager.getLc();
			if (lc != null) {
				lc.stopDtmf();
			}
		}
	}
}
