/*
 * Runs the in-call screen: it starts an outgoing call or asks LinphoneService to answer an
 * incoming one, based on intent extras, and keeps one CallView row per remote number in the calls
 * table. The core reports state changes to onCallStateChanged, which updates the matching row and,
 * through refreshButtons, the buttons. That callback also switches the fragment in
 * fragmentContainer between audio and video, and shows an accept dialog for remote video offers.
 * After CallEnd or Error, a delayed sweep removes released rows and closes the activity once none
 * remain. The service is told when the screen launches and when it is destroyed.
 */
package org.linphone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import eu.obdenex.talk.R;

import java.util.Arrays;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.mediastream.Version;
import org.linphone.ui.CallView;
import org.linphone.ui.VmobNumpad;

public class InCallActivity extends FragmentActivity implements View.OnClickListener, LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
	/**
	 * This value is in milliseconds. 20 * 1000 = 20000 is the CountDownTimer length, so an
	 * unanswered video offer is declined after 20 seconds.
	 */
	private static final int SECONDS_BEFORE_DENYING_CALL_UPDATE = 20 * 1000;
	
	/**
	 * Intent extra keys read by initCalls. OUTGOING is checked first, so an intent carrying both
	 * keys dials out and ignores the incoming number.
	 */
	public static final String OUTGOING="outgoing_num";
	public static final String INCOMING="incoming_num";
	/**
	 * Used as the value, not the key, of the incoming_call_answer extra sent to LinphoneService.
	 */
	public static final String ACCEPT="ringing_call_accept";
	public static final String VIDEO_AVAIL="video_avail";

	/**
	 * Created with the activity, so it posts to the UI thread. Listener callbacks use it to touch
	 * views.
	 */
	private Handler mHandler = new Handler();
    /**
     * Auto-declines a pending video offer. It is cancelled by acceptCallUpdate and by onDestroy.
     */
    private CountDownTimer timer;
	
	private AcceptCallUpdateDialog callUpdateDialog;
	private VideoCallFragment videoCallFragment;
	private AudioCallFragment audioCallFragment;
	
	private TableLayout callsList;

	private TextView options;
	private TextView video;
	private TextView micro;
	private TextView addCall;
	private TextView transfer;
	private TextView speaker;
	private ImageView pause;
	private ImageView hangUp;
	private ImageView conference;
	private ImageView dialer;
	private TextView switchCamera;
	private VmobNumpad numpad;
	private LinearLayout numpad_layout;
	private ViewGroup menu;
	private TableRow menu_line1,menu_line2,menu_line3;
	
	private boolean isSpeakerEnabled = false;
	private boolean isMicMuted = false;
	/**
	 * Set when a call is paused while video is showing, so resuming it brings the video view back.
	 */
	private boolean isVideoCallPaused = false;
	
	private int numberOfCameras;
	/**
	 * Tells which fragment fills the container. Only showAudioView and showVideoView change it.
	 */
	private boolean inVideoMode;

	private boolean isVideoAvail;
	/**
	 * Set by a local hang-up to shorten the scheduleFinish delay from 10 s to 1 s. The sweep
	 * clears it when rows remain.
	 */
	private boolean hanged=false;

	private void vmlog(String s) {
		VMLog.log(s);
	}

	/**
	 * Returns false on devices without video support. Otherwise it returns the video preference,
	 * which counts as enabled when unset.
	 */
	public boolean getVideoAvail() {
		boolean ret;
		if (!Version.isVideoCapable()) {
			ret=false;
		} else {
			SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this);
			ret=pref.getBoolean(getString(R.string.pref_video_enable_key), true);
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen lit and shows the call over the lock screen, so the user can answer
		// without unlocking.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		audioCallFragment = null;
		videoCallFragment = null;

		inVideoMode = false;
		isSpeakerEnabled = false;
		isMicMuted = false;
		isVideoCallPaused = false;
		
		Intent i=getIntent();

		// Read once per creation. With video off, the camera count stays 0, so showVideoButtons
		// never shows switchCamera.
		isVideoAvail=getVideoAvail();
		numberOfCameras = 0;
		if (isVideoAvail) {
			numberOfCameras = Camera.getNumberOfCameras();
		}
		
		setContentView(R.layout.incall);
		initUI();

		AudioCallFragment callFragment = new AudioCallFragment();
		audioCallFragment = callFragment;
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		trans.add(R.id.fragmentContainer, callFragment);
		trans.commit();
		// Runs the add at once, so the audio fragment exists before call setup starts below.
		fm.executePendingTransactions();

		
		// Registered before initCalls, so the first state changes of the new call reach
		// onCallStateChanged. It is removed in onDestroy.
		LinphoneService.addListener(this);
		
		initCalls(i);
		
		Intent si=new Intent(this, LinphoneService.class);
		// The launch code 2 pairs with the service_act_finish value sent in onDestroy.
		si.putExtra("service_act_launch", 2);
		startService(si);
	}

	private void initUI() {
		callsList=(TableLayout) findViewById(R.id.calls);
		
		video = (TextView) findViewById(R.id.video);
		video.setOnClickListener(this);
		// video, addCall, transfer, options and pause start disabled. refreshButtons enables them
		// when a call connects or ends.
		video.setEnabled(false);

		micro = (TextView) findViewById(R.id.micro);
		micro.setOnClickListener(this);
		speaker = (TextView) findViewById(R.id.speaker);
		speaker.setOnClickListener(this);
		addCall = (TextView) findViewById(R.id.addCall);
		addCall.setOnClickListener(this);
		addCall.setEnabled(false);
		transfer = (TextView) findViewById(R.id.transfer);
		transfer.setOnClickListener(this);
		transfer.setEnabled(false);
		options = (TextView) findViewById(R.id.options);
		options.setOnClickListener(this);
		options.setEnabled(false);
		pause = (ImageView) findViewById(R.id.pause);
		pause.setOnClickListener(this);
		pause.setEnabled(false);
		hangUp = (ImageView) findViewById(R.id.hangUp);
		hangUp.setOnClickListener(this);

		conference = (ImageView) findViewById(R.id.conference);
		conference.setOnClickListener(this);
		dialer = (ImageView) findViewById(R.id.dialer);
		dialer.setOnClickListener(this);
		
		numpad=(VmobNumpad) findViewById(R.id.numpad);
		numpad.setDtmf(false, true);
		numpad.setBackColor(0xffe0e0e0);
		numpad_layout=(LinearLayout) findViewById(R.id.numpad_layout);
		switchCamera = (TextView) findViewById(R.id.switchCamera);
		switchCamera.setOnClickListener(this);
		
		menu_line1=(TableRow) findViewById(R.id.menu_line1);
		menu_line2=(TableRow) findViewById(R.id.menu_line2);
		menu_line3=(TableRow) findViewById(R.id.menu_line3);
        menu = (ViewGroup) findViewById(R.id.menu);
        
	}
	
	/**
	 * A negative contact id means no contact matched, so the row shows the raw number as its name
	 * and has no photo. Rows are found again later by number in findCallView.
	 */
	private CallView addCallView(String num) {
		String nm=num;
		Bitmap bm=null;
		
		long cid = VmobContacts.getIdByNumber(this, num);
		if (cid>=0) {
			nm=VmobContacts.getName(this, cid);
			bm=VmobContacts.getPhoto(this, cid);
		}

		vmlog("adding call view "+num);

		CallView v=new CallView(this,num,nm,bm);
		callsList.addView(v);
		return v;
	}
	
	/**
	 * An intent with neither extra adds nothing. The outgoing row is added before dialing, so the
	 * OutgoingInit event finds it. An incoming call is answered by the service, not here.
	 */
	private void initCalls(Intent i) {
		String outNum=i.getStringExtra(OUTGOING);
		if (outNum != null) {
			addCallView(outNum);
			LinphoneManager.getInstance().newOutgoingCall(outNum);
		} else {
			String inNum=i.getStringExtra(INCOMING);
			if (inNum != null) {
				addCallView(inNum);
				Intent si=new Intent(this, LinphoneService.class);
				si.putExtra("incoming_call_answer", ACCEPT);
				startService(si);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent  i) {
		super.onNewIntent(i);
		initCalls(i);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The proximity sensor is active only between onStart and onStop.
		LinphoneManager.startProximitySensorForActivity(this);
	}

	@Override
	protected void onStop() {
		LinphoneManager.stopProximitySensorForActivity(this);
		super.onStop();		
	}
	
	@Override
	protected void onDestroy() {
		LinphoneService.removeListener(this);
		// a pending decline of a call update does not outlive the activity
		if (timer != null) timer.cancel();
		// send status to service
		Intent si=new Intent(this, LinphoneService.class);
		si.putExtra("service_act_finish", 2);
		startService(si);

		super.onDestroy();
	}
	
	/**
	 * Empty on purpose: the back key does not close the call screen.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * The work is posted so it runs on the UI thread, with the call count n and the conference
	 * flag read at run time. Example: n=2 and no conference gives video, addCall and transfer
	 * disabled, options enabled, pause hidden and conference shown.
	 */
	private void refreshButtons() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				int n = LinphoneManager.getLc().getCallsNb();
				boolean c = LinphoneManager.getLc().isInConference();
				
				video.setBackgroundResource(inVideoMode?R.drawable.video_on:R.drawable.video_off);
				video.setEnabled(isVideoAvail && (n==1));
				
				micro.setBackgroundResource(isMicMuted ? R.drawable.micro_off : R.drawable.micro_on);
				
				speaker.setBackgroundResource(isSpeakerEnabled?R.drawable.speaker_on:R.drawable.speaker_off);
				options.setEnabled(!c && (n >= 1));
				
				addCall.setEnabled(!c && (n==1));
				transfer.setEnabled(!c && (n==1));
				
				pause.setEnabled(n>=1);
				pause.setVisibility(n<=1 ? View.VISIBLE : View.GONE);
				
				conference.setEnabled(n>1);
				conference.setVisibility(n>1 ? View.VISIBLE : View.GONE);
				
				dialer.setEnabled(n>=1);
			}
		});
	}
	
	/**
	 * hideNumpad makes the menu rows visible again, but the whole menu is hidden right after.
	 */
	private void hideAllButtons() {
		// hide everything
		callsList.setVisibility(View.GONE);
		hideNumpad();
		menu.setVisibility(View.GONE);
		switchCamera.setVisibility(View.INVISIBLE);
	}

	/**
	 * INVISIBLE, not GONE, keeps the space of addCall and transfer, so the layout does not shift.
	 */
	public void showVideoButtons() {
		// show video stuff only
		menu.setVisibility(View.VISIBLE);
		menu_line3.setVisibility(View.VISIBLE);
		transfer.setVisibility(View.INVISIBLE);
		addCall.setVisibility(View.INVISIBLE);
		if (numberOfCameras > 1) {
			switchCamera.setVisibility(View.VISIBLE);
		}
	}

	public void toggleVideoButtons() {
		if (menu.getVisibility()!=View.VISIBLE) {
			showVideoButtons();
		} else {
			hideAllButtons();
		}
	}

	@Override
	public void onClick(View v) {
		// transfer and addCall both open the dialer and differ only in the add_call extra: true
		// for transfer, false for addCall.
		switch (v.getId()) {
		case R.id.conferenceStatus:
			toggleConference();
			break;
		case R.id.transfer:
			goBackToDialerAndDisplayTransferButton(true);
			break;
		case R.id.switchCamera:
			if (inVideoMode && videoCallFragment != null) {
				videoCallFragment.switchCamera();
			}
			break;
		case R.id.addCall:
			goBackToDialerAndDisplayTransferButton(false);
			break;
		case R.id.video:
			toggleVideo(true);
			break;
		case R.id.micro:
			toggleMicro();
			break;
		case R.id.speaker:
			toggleSpeaker();
			break;
		case R.id.options:
			toggleOptions();
			break;
		case R.id.pause:
			pauseOrResumeCall();
			break;
		case R.id.conference:
			enterConference();
			break;
		case R.id.hangUp:
			hangUp();
			break;
		case R.id.dialer:
			toggleNumpad();
			break;
		default:
			break;
		}
	}
	private void doAttendedTransfer() {
		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneCall[] calls = lc.getCalls();
		if (calls == null || calls.length != 2) {
			return;
		}
		LinphoneCall c0 = calls[0];
		LinphoneCall c1 = calls[1];
		LinphoneCall call=lc.getCurrentCall();
		if (call.getRemoteAddress().asString().equalsIgnoreCase(c1.getRemoteAddress().asString())) {
			lc.transferCallToAnother(call, c0);
		} else {
			lc.transferCallToAnother(call, c1);
		}
	}

	/**
	 * Acts only when exactly one call exists. When initiator is true, the user pressed the button,
	 * so video is removed by an updateCall. When it is false, StreamsRunning has already settled
	 * the media, so only the view changes. Turning video on calls addVideo either way.
	 */
	private void toggleVideo(final boolean initiator) {
		LinphoneCall call;
		LinphoneCall[] calls = LinphoneManager.getLc().getCalls();
		if (calls.length!=1) {
			return;
		} else
			call=calls[0];

		final LinphoneCall fcall=call;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (inVideoMode) {
					if (initiator) {
						LinphoneCallParams params = fcall.getCurrentParamsCopy();
						params.setVideoEnabled(false);
						LinphoneManager.getLc().updateCall(fcall, params);
					}
					showAudioView();
				} else {
					LinphoneManager.getInstance().addVideo();
					showVideoView();
				}
			}
		});
	}

	/**
	 * The replace commits asynchronously. The speaker route is left as it was, so audio set to the
	 * speaker by video mode stays there.
	 */
	private void showAudioView() {
			audioCallFragment = new AudioCallFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragmentContainer, audioCallFragment);
			transaction.commit();
	        callsList.setVisibility(View.VISIBLE);	            
            menu.setVisibility(View.VISIBLE);
            menu_line3.setVisibility(View.VISIBLE);
            addCall.setVisibility(View.INVISIBLE);
            transfer.setVisibility(View.INVISIBLE);
			video.setBackgroundResource(R.drawable.video_off);
			inVideoMode = false;
	}
	
	private void showVideoView() {
		
		// The flag is kept in step with the route, so the next speaker tap turns the speaker off.
		LinphoneManager.getInstance().routeAudioToSpeaker(true);
		isSpeakerEnabled = true;
		
		speaker.setBackgroundResource(R.drawable.speaker_on);		
		video.setBackgroundResource(R.drawable.video_on);
		
		// hide all buttons
		hideAllButtons();
		videoCallFragment = new VideoCallFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragmentContainer, videoCallFragment);
		transaction.commit();
		inVideoMode = true;
	}
	
	private void toggleMicro() {
		// The flag changes first; the icon and the core both follow it.
		isMicMuted = !isMicMuted;
		micro.setBackgroundResource(isMicMuted ? R.drawable.micro_off : R.drawable.micro_on);
		LinphoneCore lc = LinphoneManager.getLc();
		lc.muteMic(isMicMuted);
		
	}
	
	private void toggleSpeaker() {
		isSpeakerEnabled = !isSpeakerEnabled;
		speaker.setBackgroundResource(isSpeakerEnabled?R.drawable.speaker_on:R.drawable.speaker_off);
		LinphoneManager.getInstance().routeAudioToSpeaker(isSpeakerEnabled);
	}
	
	private void pauseOrResumeCall() {
		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneCall call = lc.getCurrentCall();
		pauseOrResumeCall(call);
	}

	/**
	 * A running call is paused, or removed from the conference if it is in one. The conference is
	 * left when at most one member remains. A call that is not running is resumed. If exactly one
	 * call is paused, that call is resumed, unless a different non-null call was passed. Example:
	 * two paused calls and a null call do nothing.
	 */
	public void pauseOrResumeCall(LinphoneCall call) {
		LinphoneCore lc = LinphoneManager.getLc();
		
		// case pause
		if (call != null && LinphoneUtils.isCallRunning(call)) {
			if (call.isInConference()) {
				lc.removeFromConference(call);
				if (lc.getConferenceSize()<=1) {
					lc.leaveConference();
				}
			} else {
				lc.pauseCall(call);
				// Paused video drops to the audio view and is remembered in isVideoCallPaused.
				if (inVideoMode) {
					isVideoCallPaused = true;
					showAudioView();
				}
				pause.setImageResource(R.drawable.pause_on);
			}
		} else {
			List<LinphoneCall> pausedCalls = LinphoneUtils.getCallsInState(lc,
					Arrays.asList(LinphoneCall.State.Paused));
			if (pausedCalls.size() == 1) { // Only one call paused -> resume it
				LinphoneCall callToResume = pausedCalls.get(0);
				if (call != null && !callToResume.equals(call)) { 
					return;
				}
				
				lc.resumeCall(callToResume);
				if (isVideoCallPaused) {
					isVideoCallPaused = false;
					showVideoView();
				}
				pause.setImageResource(R.drawable.pause_off);
			} else if (call != null) {
				lc.resumeCall(call);
				if (isVideoCallPaused) {
					isVideoCallPaused = false;
					showVideoView();
				}
				pause.setImageResource(R.drawable.pause_off);
			}
		}
	}
	/**
	 * hanged is set before terminating, so the CallEnd sweep waits only 1 s. The current call is
	 * ended first. With no current call, the conference is ended, or else every call, for example
	 * when all calls are on hold. With no calls at all, the screen closes at once.
	 */
	private void hangUp() {
		hanged=true;
		LinphoneCore lc = LinphoneManager.getLc();
		if (lc != null && lc.getCallsNb()>0) {
			LinphoneCall call = lc.getCurrentCall();
			if (call != null) {
				lc.terminateCall(call);
			} else if (lc.isInConference()) {
				lc.terminateConference();
			} else {
				lc.terminateAllCalls();
			}
		} else {
			finish();
		}
	}

	private void enterConference() {
		// Merges every call into one conference.
		LinphoneManager.getLc().addAllToConference();
	}
	public void toggleConference() {
		LinphoneCore lc = LinphoneManager.getLc();
		if (lc.isInConference()) {
			lc.leaveConference();
		} else {
			lc.enterConference();
		}
	}

	/**
	 * The numpad takes the place of the three menu rows, so showing one hides the other.
	 */
	private void hideNumpad() {
		numpad_layout.setVisibility(View.GONE);
		menu_line1.setVisibility(View.VISIBLE);
		menu_line2.setVisibility(View.VISIBLE);
		menu_line3.setVisibility(View.VISIBLE);
		
	}
	private void showNumpad() {
		menu_line1.setVisibility(View.GONE);
		menu_line2.setVisibility(View.GONE);
		menu_line3.setVisibility(View.GONE);
		numpad_layout.setVisibility(View.VISIBLE);
	}

	private void toggleNumpad() {
		if (numpad_layout.getVisibility()==View.VISIBLE) {
			hideNumpad();
		} else {
			showNumpad();
		}
	}

	/**
	 * The visibility of addCall serves as the open state. Closing is always allowed; opening needs
	 * exactly one call.
	 */
	private void toggleOptions() {
		if (addCall.getVisibility() == View.VISIBLE) {
			transfer.setVisibility(View.INVISIBLE);
			addCall.setVisibility(View.INVISIBLE);
			options.setBackgroundResource(R.drawable.options);
			options.setSelected(false);;
		} else {
			int n = LinphoneManager.getLc().getCallsNb();
			if (n!=1) {
				return;
			}
			addCall.setVisibility(View.VISIBLE);
			transfer.setVisibility(View.VISIBLE);
			options.setBackgroundResource(R.drawable.options_alt);		
			options.setSelected(true);
		}
	}
	
	private void goBackToDialerAndDisplayTransferButton(boolean trans) {
		// Closes the options pair, which is open because its buttons were tapped, before the
		// dialer comes up.
		toggleOptions();
        Intent intent = new Intent(this, LinphoneActivity.class);
        intent.putExtra("add_call",trans);
        startActivity(intent);
	}
	
	/**
	 * The timer and dialog are cleared first, so a yes, a no and a timeout cannot each answer the
	 * offer. Declining still answers the update, with the current params, so the call stays audio
	 * only. dismissAllowingStateLoss lets a timeout close the dialog even after the state is
	 * saved.
	 */
	private void acceptCallUpdate(boolean accept) {
		if (timer != null) {
			timer.cancel();
		}
		if (callUpdateDialog != null) {
			callUpdateDialog.dismissAllowingStateLoss();
		}
		LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
		if (call == null) return;
		
		LinphoneCallParams params = call.getCurrentParamsCopy();
		if (accept) {
			params.setVideoEnabled(true);
		}
		
		try {
			LinphoneManager.getLc().acceptCallUpdate(call, params);
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Static with the default constructor, so the framework can make it again after a rotation. It
	 * calls acceptCallUpdate of the activity it is attached to.
	 */
	public static class AcceptCallUpdateDialog extends DialogFragment {
		
		/**
		 * The cast needs the dialog to be shown by an InCallActivity, as
		 * showAcceptCallUpdateDialog does.
		 */
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.accept_call_update_dialog, container);
			getDialog().setTitle(R.string.call_update_title);
			
			Button yes = (Button) view.findViewById(R.id.yes);
			yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((InCallActivity) getActivity()).acceptCallUpdate(true);
				}
			});
			Button no = (Button) view.findViewById(R.id.no);
			no.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((InCallActivity) getActivity()).acceptCallUpdate(false);
				}
			});
			
			return view;
		}
	}
    
	/**
	 * The delay, 1000 ms if hanged and otherwise 10000 ms, is fixed when posted. Rows in
	 * CallReleased are removed; n and j are decremented so the row that shifts into the same index
	 * is checked. Example: rows [released, active] become [active] with n=1, so the screen stays
	 * and hanged is reset.
	 */
	private void scheduleFinish() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int n=callsList.getChildCount();
				for (int j=0;j<n;j++) {
					CallView v=(CallView)callsList.getChildAt(j);
					if (v.callState == LinphoneCall.State.CallReleased) {
						callsList.removeView(v);
						n--;
						j--;
					}
				}
				if (n==0) {
					finish();
				} else {
					hanged=false;
				}
			}
		}, (hanged?1000:10000));
	}

	/**
	 * v is reset to null after each miss, so the method returns null when nothing matches. With
	 * duplicate numbers, the first row wins.
	 */
	private CallView findCallView(String num) {
    	CallView v=null;
    	
    	int n=callsList.getChildCount();
		for (int j=0;j<n;j++) {
			v=(CallView)callsList.getChildAt(j);
			if (num.equals(v.number)) {
				break;
			}
			v=null;
		}
		return v;
	}
	
	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state,
			String msg) {
		// Rows are keyed by the remote user name. Events for numbers with no row are ignored,
		// except OutgoingInit, which creates the row.
		String num=call.getRemoteAddress().getUserName();
		vmlog("incall call "+num+" state "+state.toString());
		
		CallView view=findCallView(num);
		if (view == null) {
			vmlog("incall view not found");
			if (state==LinphoneCall.State.OutgoingInit) {
				view=addCallView(num);
			} else {
				return;
			}
		}

		view.onCallStateChanged(state, msg);
		// The first event for a row binds it to its call. A later mismatch is only logged.
		if (view.theCall == null) {
			//new call
			view.theCall = call;
		}
		if (view.theCall != call) {
			vmlog("incall view-call mismatch");
		}
		
		if (state == LinphoneCall.State.Error) {
			scheduleFinish();
		} else if (state == LinphoneCall.State.CallEnd) {
			refreshButtons();
			scheduleFinish();
		} else if (state == LinphoneCall.State.Connected) {
			refreshButtons();
		} else if (state == LinphoneCall.State.StreamsRunning) {
			// Brings the view in line with the negotiated video. initiator is false, so no further
			// update is sent.
			boolean video = call.getCurrentParamsCopy().getVideoEnabled();
			if (video != inVideoMode ) {
				toggleVideo(false);
			}
		} else if (state == LinphoneCall.State.CallUpdatedByRemote) {
			if (!isVideoAvail) {
				// With video unavailable, every remote update is answered at once without video.
				acceptCallUpdate(false);
			} else {
				// If the correspondent proposes video while audio call
				boolean remoteVideo = call.getRemoteParams().getVideoEnabled();
				boolean localVideo = call.getCurrentParamsCopy().getVideoEnabled();
				// The offer is shown only when the remote side adds video to an audio-only call
				// outside a conference.
				if (remoteVideo && !localVideo && !LinphoneManager.getLc().isInConference()) {
	                mHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	    					showAcceptCallUpdateDialog();
							// onTick is empty; only onFinish matters, and it declines the offer
							// after the full 20000 ms.
							timer = new CountDownTimer(SECONDS_BEFORE_DENYING_CALL_UPDATE, 1000) {
						         public void onTick(long millisUntilFinished) {}
						         public void onFinish() {
						        	 acceptCallUpdate(false);
						         }
						    };
						    timer.start();
	                    }
	                });

				}
			}
		}
	}
	
	private void showAcceptCallUpdateDialog() {
		FragmentManager fm = getSupportFragmentManager();
		// Kept in a field so acceptCallUpdate can dismiss it.
		callUpdateDialog = new AcceptCallUpdateDialog();
		callUpdateDialog.show(fm, "Accept Call Update Dialog");
	}

}
