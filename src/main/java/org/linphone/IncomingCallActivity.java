/*
 * Shows the incoming-call screen over the lock screen and lets the user answer or decline. The
 * caller string comes from the launching intent, and VmobContacts supplies a contact name and
 * photo for it when one matches. Slider handles and the back key send the answer to
 * LinphoneService through startService under the ANSWER extra, then close the screen. The service
 * is also told when the screen is launched and when it is destroyed. A later intent carrying CLOSE
 * closes the screen without sending any answer.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import eu.obdenex.talk.R;

import org.linphone.ui.AvatarWithShadow;
import org.linphone.ui.LinphoneSliders;

public class IncomingCallActivity extends Activity
	implements LinphoneSliders.LinphoneSliderTriggered
{

/**
 * ANSWER is the extra key for the reply. ACCEPT and REJECT are the values sent under it. CLOSE is
 * an extra key checked on new intents.
 */
static final String ANSWER = "incoming_call_answer";
static final String ACCEPT = "incoming_call_accept";
static final String REJECT = "incoming_call_reject";
static final String CLOSE = "incoming_call_close";


private LinphoneSliders mIncomingCallWidget;
private TextView mNumberView;
private TextView mNameView;
private AvatarWithShadow mPictureView;

@Override
protected void onCreate(Bundle savedInstanceBundle) {
	super.onCreate(savedInstanceBundle);

	// Show over the lock screen, full screen, and keep the screen on
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_FULLSCREEN
			| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

	setContentView(R.layout.incoming);

	mNumberView = (TextView) findViewById(R.id.incoming_caller_number);
	mNameView = (TextView) findViewById(R.id.incoming_caller_name);
	mPictureView = (AvatarWithShadow) findViewById(R.id.incoming_picture);

	mIncomingCallWidget = (LinphoneSliders) findViewById(R.id.sliding_widget);
	mIncomingCallWidget.setOnTriggerListener(this);

	String name = null;
	Bitmap photo = null;
	// getIdByNumber returns -1 when no contact matches or the query fails. In that case name and
	// photo both stay null.
	String incomingCaller = getIntent().getStringExtra("username");
	long id = VmobContacts.getIdByNumber(this, incomingCaller);
	if(id>=0) {
		name = VmobContacts.getName(this, id);
		photo = VmobContacts.getPhoto(this, id);
	}

	mNumberView.setText(incomingCaller);

	// Without a contact name, the number is shown in both text views, so the name view is visible
	// in both branches.
	if (name!=null) {
		mNameView.setText(name);
		mNameView.setVisibility(View.VISIBLE);
	} else {
		mNameView.setText(incomingCaller);
		mNameView.setVisibility(View.VISIBLE);
	}

	// With no photo, the picture view keeps whatever image its layout gives it.
	if (photo!=null) mPictureView.setImageBitmap(photo);

	// Tells the service the screen is up. onDestroy sends the matching finish extra.
	Intent si = new Intent(this, LinphoneService.class);
	si.putExtra("service_act_launch", 1);
	startService(si);
}

@Override
protected void onDestroy() {
	Intent si = new Intent(this, LinphoneService.class);
	si.putExtra("service_act_finish", 1);
	startService(si);

	super.onDestroy();
}

@Override
protected void onNewIntent(Intent intent) {
	// Intents without CLOSE are ignored. A null answer means the service receives no ACCEPT or
	// REJECT.
	if(intent.hasExtra(CLOSE)) finish(null);
}

@Override
public void onBackPressed() {
	// Decline
	finish(REJECT);
	// The back key counts as declining: REJECT is sent before the default back handling runs.
	super.onBackPressed();
}

@Override
public void onLeftHandleTriggered() {
	// Answer the call
	finish(ACCEPT);
}

@Override
public void onRightHandleTriggered() {
	// Decline the call
	finish(REJECT);
}

private void finish(String ans) {
	// The listener is cleared before the answer is sent, so later slider events no longer reach
	// this activity.
	mIncomingCallWidget.setOnTriggerListener(null);

	// A null answer only closes the screen.
	if(ans!=null) {
		Intent i = new Intent(this, LinphoneService.class);
		i.putExtra(ANSWER, ans);
		startService(i);
	}

	finish();
}

}
