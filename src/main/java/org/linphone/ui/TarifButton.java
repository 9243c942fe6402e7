/*
 * Image button with two looks chosen by setMode: 0 shows the info image and 1 the back image, and
 * each has a pressed variant shown while a touch is down. The four bitmaps are decoded on first
 * use and kept in static fields, so every instance shares them.
 */
package org.linphone.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import eu.obdenex.talk.R;

public class TarifButton extends ImageView implements View.OnTouchListener
{
	private static Bitmap bmTarif = null;
	private static Bitmap bmBack = null;
	private static Bitmap bmTarifDown = null;
	private static Bitmap bmBackDown = null;
	private int mode;

	public TarifButton(Context ctx) {
		super(ctx);
		setOnTouchListener(this);
	}
	
	/**
	 * Mode values other than 0 and 1 leave the current image unchanged.
	 */
	public void setMode(int m) {
		mode = m;
		switch (mode) {
		case 0:
			if (bmTarif == null) {
				bmTarif = BitmapFactory.decodeResource(getResources(), R.drawable.info_default);
			}
			if (bmTarif != null)
				setImageBitmap(bmTarif);
			break;
		case 1:
			if (bmBack == null) {
				bmBack = BitmapFactory.decodeResource(getResources(), R.drawable.back_default);
			}
			if (bmBack != null)
				setImageBitmap(bmBack);
			break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Returning false leaves the event to the view's own handling, so clicks on the button
		// still fire.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			switch (mode) {
			case 0:
				if (bmTarifDown == null) {
					bmTarifDown = BitmapFactory.decodeResource(getResources(), R.drawable.info_over);
				}
				if (bmTarifDown != null)
					setImageBitmap(bmTarifDown);
				break;
			case 1:
				if (bmBackDown == null) {
					bmBackDown = BitmapFactory.decodeResource(getResources(), R.drawable.back_over);
				}
				if (bmBackDown != null)
					setImageBitmap(bmBackDown);
				break;
			}
		} else
		if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			// On up or cancel, the normal image for the current mode comes back.
			setMode(mode);
		}
		return false;
	}
}
