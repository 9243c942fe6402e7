/*
 * Builds one row of a call list: a picture, the caller's name with an elapsed-time chronometer
 * under it, a pause/resume button on the right, and a status line below. The owner passes call
 * state changes to onCallStateChanged, which records the state and updates the text, button image
 * and chronometer by posting to the views. A tap on the button pauses or resumes theCall according
 * to the recorded state, so theCall has to be set by the time the state reaches StreamsRunning or
 * Paused.
 */
package org.linphone.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.obdenex.talk.R;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;

public class CallView extends LinearLayout implements View.OnClickListener {
	private Activity activity;
	/**
	 * number keeps the raw number passed in, and callState starts at Idle and then mirrors the
	 * last state given to onCallStateChanged.
	 */
	public String number;
	public State callState;
	public LinphoneCall theCall;
	
	static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
	static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
	
	private ImageView picture;
	private TextView name;
	private Chronometer dura;
	private TextView status;
	private ImageView button;
	
	/**
	 * density stays -1 until the first dp call reads the display metrics; winch then holds the
	 * display width in whole inches, truncated.
	 */
	float density = -1;
	int winch;

	public CallView(Activity a, String n, String mn, Bitmap pic) {
		super(a);
		
		activity = a;
		Context ctx = a;
		
		number = n;
		// Without a display name, the number itself is shown as the name.
		if (mn == null)
			mn = n;
		
		callState = State.Idle;
		theCall = null;
		
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setBackgroundResource(R.drawable.cell_call);
		setGravity(Gravity.CENTER_VERTICAL);
		
		// HorizontalLayout puts picture at the left edge by its LEFT gravity and button at the
		// right edge by its RIGHT gravity. The middle block has no such gravity, so it gets the
		// width left between them.
		HorizontalLayout r = new HorizontalLayout(ctx);
		r.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
		{
			picture = new ImageView(ctx);
			picture.setLayoutParams(new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.LEFT));
			if (pic != null)
				picture.setImageBitmap(pic);
			else
				picture.setBackgroundColor(0xff808080);
			picture.setScaleType(ScaleType.FIT_CENTER);
			r.addView(picture);
			
			LinearLayout m = new LinearLayout(ctx);
			m.setOrientation(VERTICAL);
			m.setLayoutParams(new FrameLayout.LayoutParams(MATCH, dp(48)));
			{
				name = new TextView(ctx);
				name.setLayoutParams(new LinearLayout.LayoutParams(MATCH, MATCH, 0.5f));
				name.setText(mn);
				name.setTextSize(20);
				name.setTextColor(0xff000000);
				name.setPadding(dp(5), 0, 0, 0);
				m.addView(name);
				
				dura = new Chronometer(ctx);
				dura.setLayoutParams(new LinearLayout.LayoutParams(MATCH, MATCH, 0.5f));
				dura.setGravity(Gravity.RIGHT);
				dura.setTextSize(20);
				dura.setTextColor(0xff000000);
				m.addView(dura);
			}
			r.addView(m);
			
			button = new ImageView(ctx);
			button.setLayoutParams(new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.RIGHT));
			
			button.setImageResource(R.drawable.pause);
			button.setScaleType(ScaleType.FIT_CENTER);
			button.setPadding(dp(12), dp(24), dp(12), dp(0));
			button.setOnClickListener(this);
			r.addView(button);
		}
		addView(r);
		
		status = new TextView(ctx);
		status.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
		status.setTextSize(20);
		status.setPadding(dp(5), 0, 0, 0);
		status.setTextColor(0xff000000);
		addView(status);
	}
	
	/**
	 * Converts dp to pixels by truncating dp times the screen density; for example, 48 at density
	 * 1.5 gives 72. The metrics are read once through the activity's window manager and then
	 * cached.
	 */
	int dp(int dp){
		if (density < 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			density = metrics.density;
			winch = Float.valueOf(metrics.widthPixels / metrics.xdpi).intValue();
		}
		return (int)(dp * density);
	}
	
	/**
	 * These are the image codes for setButton; setButton also accepts MATCH (-1), which clears the
	 * image.
	 */
	static final int BTN_PAUSE = 0;
	static final int BTN_PLAY = 1;
	static final int BTN_REMOVE = 2;
	
	/**
	 * Posting runs the update on the UI thread, so state callbacks that arrive on other threads
	 * never touch the view directly.
	 */
	private void setStatus(final String text) {
		status.post(new Runnable() {
			public void run() {
				status.setText(text);
			}
		});
	}
	
	private void setButton(final int state) {
		button.post(new Runnable() {
			public void run() {
				switch (state) {
					case MATCH:
						button.setImageBitmap(null);
						break;
					case BTN_PAUSE:
						button.setImageResource(R.drawable.pause);
						break;
					case BTN_PLAY:
						button.setImageResource(R.drawable.play);
						break;
					case BTN_REMOVE:
						button.setImageResource(R.drawable.remove);
						break;
				}
			}
		});
	}
	
	/**
	 * Starting resets the base to the current time, so the shown duration counts from the moment
	 * of connection; stopping leaves the last value on screen.
	 */
	private void runChrono(final boolean on) {
		dura.post(new Runnable() {
			public void run() {
				if (on) {
					dura.setBase(SystemClock.elapsedRealtime());
					dura.start();
				} else {
					dura.stop();
				}
			}
		});
	}
	
	/**
	 * Connected only starts the chronometer, and the status reads Connected once the streams run.
	 * CallEnd and PausedByRemote clear the button image, while Error changes only the text. States
	 * not listed here only update callState.
	 */
	public void onCallStateChanged(State state, String msg) {
		callState = state;
		if (state == State.Error) {
			if (msg != null)
				setStatus(msg);
			else
				setStatus("Call Failed");
		} else if (state == State.CallEnd) {
			setStatus("Disconnected");
			runChrono(false);
			setButton(MATCH);
		} else if (state == State.OutgoingInit) {
			setStatus("Calling...");
		} else if (state == State.OutgoingRinging) {
			setStatus("Ringing...");
		} else if (state == State.Connected) {
			runChrono(true);
		} else if (state == State.StreamsRunning) {
			setStatus("Connected");
			setButton(BTN_PAUSE);
		} else if (state == State.Paused) {
			setStatus("Paused");
			setButton(BTN_PLAY);
		} else if (state == State.PausedByRemote) {
			setStatus("Paused by remote");
			setButton(MATCH);
		}
	}
	
	/**
	 * Pauses a running call or resumes a paused one and leaves calls in a conference alone; a tap
	 * in any other state is ignored. The button image is not changed here, since it follows the
	 * later Paused or StreamsRunning callback.
	 */
	public void onClick(View v) {
		if (callState == State.StreamsRunning && !theCall.isInConference()) {
			LinphoneManager.getLc().pauseCall(theCall);
		} else if (callState == State.Paused && !theCall.isInConference()) {
			LinphoneManager.getLc().resumeCall(theCall);
		}
	}
	
}
