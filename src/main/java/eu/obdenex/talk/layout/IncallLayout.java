/*
 * Builds and drives the in-call screen: a vertical stack of status and timer bar, number, name, a
 * square frame holding the caller photo, a DTMF numpad or the video views, and two rows of tap
 * tabs. Taps go through onClick to the owning MainActivity (hang, mute, hold, speaker, video
 * request, camera switch), and the activity pushes state back through update, startTicks,
 * videoMode, videoDialog, onVideoFormat and the updateX methods. The fields vmode and speaker are
 * shared state: vmode is a bit set (1 remote video, 2 local camera), and the speaker routing that
 * is shown and requested is derived from both. A background Timer counts call seconds and, while a
 * video request dialog holds a tone generator, beeps on odd seconds.
 */
package eu.obdenex.talk.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.obdenex.talk.MainActivity;
import eu.obdenex.talk.R;
import eu.obdenex.talk.VmobContacts;
import eu.obdenex.talk.vmTimer;
import eu.obdenex.talk.vmTimerListener;

import java.util.Timer;
import java.util.TimerTask;

public class IncallLayout extends VmobLayout implements View.OnClickListener, vmTimerListener{
	private TextView statView, timeView, numView, nameView;
	private RelativeLayout videoFrame;
	private ImageView pictureView;
	private ImageView tabReject, tabNumpad, tabSpeaker, tabMute, tabHold, tabVideo, tabSwCamera;
	public CameraView cameraView;
	public VideoView videoView;
	private VmobNumpad numpad;
	AlertDialog alertDialog;
	private vmTimer dialogTimer;
	private ToneGenerator toneGen;
	Timer tickTimer;
	int ticks = 0;
	/**
	 * Window flags handed to the base class constructor to keep the screen on, turn it on and
	 * dismiss the keyguard for this layout.
	 */
	private static final int winFlags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
	//currently video mode
	private int vmode;
	//0-earpiece, 1-auto, 2-force
	public int speaker;
	/**
	 * Toggled locally by the mute and hold tabs, and overwritten by updateMuted and updateHolded
	 * with the state the activity reports.
	 */
	private boolean muted, holded;
	
	/**
	 * Created only on Lollipop or later when the device supports proximity screen-off locks;
	 * otherwise it stays null, and each use checks for that.
	 */
	@SuppressWarnings("deprecation")
	PowerManager.WakeLock wakeLockProximity;
	
	/**
	 * Builds every view, then fills in status and number; a contact found by number (id above
	 * zero) replaces nam and supplies a full photo, otherwise the given nam is shown, or empty
	 * text if it is null.
	 */
	public IncallLayout(MainActivity a, String stat, String num, String nam){
		super(a, winFlags);
		Bitmap pict = null;
		long cId;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.setBackgroundColor(0xff3e87be);
		{
			//top bar
			LinearLayout r = new LinearLayout(a);
			r.setOrientation(LinearLayout.HORIZONTAL);
			// Top bar, number and name each take weight 1 of the height left after the square
			// video frame and the two fixed 84 dp tab rows.
			r.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
			r.setPadding(dp(20), dp(0), dp(20), dp(0));
			r.setGravity(Gravity.CENTER_VERTICAL);
				//stat
				statView = new TextView(a);
				statView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				statView.setTextColor(0xffffffff);
				statView.setTextSize(20);
				statView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				r.addView(statView);
				//time
				timeView = new TextView(a);
				timeView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				timeView.setTextColor(0xffffffff);
				timeView.setTextSize(20);
				timeView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				timeView.setText("00:00");
				timeView.setVisibility(View.GONE);
				r.addView(timeView);
			this.addView(r);
			//num
			numView = new TextView(a);
			numView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
			numView.setTextColor(0xffffffff);
			numView.setTextSize(20);
			numView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			numView.setGravity(Gravity.CENTER);
			this.addView(numView);
			//name
			nameView = new TextView(a);
			nameView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
			nameView.setTextColor(0xffffffff);
			nameView.setTextSize(20);
			nameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			nameView.setGravity(Gravity.CENTER);
			this.addView(nameView);
		}
			videoFrame = new RelativeLayout(a);
			// The frame is a square whose side is the shorter screen side, e.g. 1080 on a
			// 1080x1920 portrait screen; onVideoFormat fits remote video into this same square.
			int l = Math.min(activity.metrics.widthPixels, activity.metrics.heightPixels); 
			videoFrame.setLayoutParams(new LinearLayout.LayoutParams(l, l));
			this.addView(videoFrame);
			{
				//photo
				pictureView = new ImageView(a);
				pictureView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				pictureView.setPadding(dp(5), dp(5), dp(5), dp(5));
				pictureView.setScaleType(ScaleType.FIT_CENTER);
				videoFrame.addView(pictureView);
				//numpad
				numpad = new VmobNumpad(activity);
				numpad.setDtmf(true);
				numpad.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				numpad.setBackgroundColor(0xffb1bdc4);
				numpad.setBackColor(0xffe0e0e0);
				numpad.setVisibility(View.GONE);
				videoFrame.addView(numpad);
			}
		{
			//tabs
			{
				LinearLayout r = new LinearLayout(a);
				r.setOrientation(LinearLayout.HORIZONTAL);
				r.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(84)));
				r.setBackgroundColor(0xff14507e);
				r.setPadding(dp(10), dp(10), dp(10), dp(10));
					tabSpeaker = new ImageView(a);
					tabSpeaker.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
					tabSpeaker.setScaleType(ScaleType.FIT_CENTER);
					tabSpeaker.setBackgroundResource(R.drawable.camera_bg);
					tabSpeaker.setImageResource(R.drawable.speaker_white);
					tabSpeaker.setPadding(0, dp(6), 0, dp(6));
					tabSpeaker.setOnClickListener(this);
					r.addView(tabSpeaker);
				
					tabMute = new ImageView(a);
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
					tabMute.setLayoutParams(p);
					// Margins are set after the params are attached; this still takes effect
					// because the view holds this same params object.
					p.setMargins(dp(10), 0, dp(10), 0);
					tabMute.setScaleType(ScaleType.FIT_CENTER);
					tabMute.setBackgroundResource(R.drawable.camera_bg);
					tabMute.setImageResource(R.drawable.mute_white);
					tabMute.setPadding(0, dp(6), 0, dp(6));
					tabMute.setOnClickListener(this);
					r.addView(tabMute);
				
					tabHold = new ImageView(a);
					tabHold.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
					tabHold.setScaleType(ScaleType.FIT_CENTER);
					tabHold.setBackgroundResource(R.drawable.camera_bg);
					tabHold.setImageResource(R.drawable.pause_white);
					tabHold.setPadding(0, dp(6), 0, dp(6));
					tabHold.setOnClickListener(this);
					r.addView(tabHold);
				this.addView(r);
				//
				LinearLayout r2 = new LinearLayout(a);
				r2.setOrientation(LinearLayout.HORIZONTAL);
				r2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(84)));
				r2.setBackgroundColor(0xff14507e);
				r2.setPadding(dp(10), dp(10), dp(10), dp(10));
					tabNumpad = new ImageView(a);
					tabNumpad.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
					tabNumpad.setScaleType(ScaleType.FIT_CENTER);
					tabNumpad.setImageResource(R.drawable.dialer);
					tabNumpad.setOnClickListener(this);
					r2.addView(tabNumpad);
					
					tabSwCamera = new ImageView(a);
					tabSwCamera.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
					tabSwCamera.setScaleType(ScaleType.FIT_CENTER);
					tabSwCamera.setBackgroundResource(R.drawable.camera_bg);
					tabSwCamera.setImageResource(R.drawable.camera_exch);
					tabSwCamera.setPadding(0, dp(10), 0, dp(10));
					tabSwCamera.setOnClickListener(this);
					// Hidden until videoMode enters a video mode, when it takes the numpad tab's
					// place.
					tabSwCamera.setVisibility(View.GONE);
					r2.addView(tabSwCamera);
					
					tabReject = new ImageView(a);
					LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
					tabReject.setLayoutParams(p2);
					p2.setMargins(dp(10), 0, dp(10), 0);
					tabReject.setScaleType(ScaleType.FIT_XY);
					tabReject.setImageResource(R.drawable.hangup);
					tabReject.setOnClickListener(this);
					r2.addView(tabReject);

					tabVideo = new ImageView(a);
					tabVideo.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
					tabVideo.setScaleType(ScaleType.FIT_CENTER);
					tabVideo.setBackgroundResource(R.drawable.camera_bg);
					tabVideo.setImageResource(R.drawable.video_new);
					tabVideo.setOnClickListener(this);
					r2.addView(tabVideo);
				this.addView(r2);
			}
		}
		
		PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
		{
			wakeLockProximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "VMobileTalk:proximityLock");
		}
		//
		statView.setText(stat);
		numView.setText(num);
		cId = VmobContacts.getIdByNumber(activity, num);
		if (cId > 0)
		{
			nam = VmobContacts.getName(activity, cId);
			pict = VmobContacts.getPhotoFull(activity, cId);
		}
		nameView.setText(nam != null ? nam : "");
		if (pict != null)
			pictureView.setImageBitmap(pict);
		else
			pictureView.setImageResource(R.drawable.person);
		//default - auto speaker
		speaker = 1;
		// dialogTimer reports back through onTimeout, which is how a video request dialog closes
		// itself after 30 seconds.
		dialogTimer = new vmTimer(this);
	}
	
	@Override
	public void onPush()
	{
		// The proximity lock (screen off near the ear) is taken only if the layout is pushed while
		// in audio mode.
		super.onPush();
		//acquire proximity lock
		if (vmode == 0 && wakeLockProximity != null)
			wakeLockProximity.acquire();
	}

	@Override
	public void onPop() {
		//release proximity lock
		if (wakeLockProximity != null && wakeLockProximity.isHeld())
			wakeLockProximity.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
		super.onPop();
	}

	public void update(String stat)
	{
		statView.setText(stat);
	}

	private void updateTickView()
	{
		// Called from the Timer thread, so the text change is posted to the UI thread. Example:
		// ticks 125 gives 02:05; minutes never wrap into hours, so 6000 shows 100:00.
		timeView.post(new Runnable(){
			public void run()
			{
				timeView.setText(String.format("%02d:%02d", ticks / 60, ticks % 60));
			}});
	}
	
	private void startBeep()
	{
		// The generator exists only between videoDialog (for a real request) and
		// videoDialogCancel; while it is null, the tick timer's beep does nothing.
		if (toneGen == null)
			toneGen = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
	}

	/**
	 * synchronized together with beep, so the timer thread cannot start a tone on a generator that
	 * is being released.
	 */
	synchronized private void stopBeep()
	{
		if (toneGen != null)
		{
			toneGen.release();
			toneGen = null;
		}
	}

	synchronized private void beep()
	{
		if (toneGen != null)
			toneGen.startTone(ToneGenerator.TONE_PROP_BEEP2);
	}

	/**
	 * Resets the count to ti and shows the timer; a second call only resets the count, because the
	 * running Timer is kept. Ticks start one second later and repeat every second at a fixed rate.
	 */
	public void startTicks(int ti)
	{
		//start from this number
		ticks = ti;
		timeView.setVisibility(View.VISIBLE);
		updateTickView();
		if (tickTimer != null) return;
		tickTimer = new Timer();
		tickTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread; ticks 1, 3, 5 beep, so a pending video request
				// beeps every two seconds.
				ticks++;
				updateTickView();
				//beep every 2nd second
				if ((ticks & 1) == 1)
					beep();
			}	
		}, 1000, 1000);
	}

	private void stopTicks()
	{
		if (tickTimer != null)
		{
			tickTimer.cancel();
			tickTimer = null;
		}
	}
	
	/**
	 * Order matters: the timer stops first so no tick or beep runs after the end, then the dialog
	 * and its tone are cleared and the video views removed, and only then is the final status text
	 * shown.
	 */
	public void onCallEnded(String str)
	{
		stopTicks();
		videoDialogCancel();
		videoMode(0);
		update(str);
	}
	
	@Override
	public void onClick(View v) {
		if (v == tabReject)
		{
			activity.callHang();
		}
		else if (v == tabNumpad)
		{
			// The numpad toggles only in audio mode, when neither video view exists; in video mode
			// this tab is hidden as well.
			if (videoView == null && cameraView == null)
			{
				if (numpad.getVisibility() == View.VISIBLE)
				{
					numpad.setVisibility(View.GONE);
					pictureView.setVisibility(View.VISIBLE);
				}
				else
				{
					pictureView.setVisibility(View.GONE);
					numpad.setVisibility(View.VISIBLE);
				}
			}
		}
		else if (v == tabSpeaker)
		{
			// Toggles between the two states that differ in the current mode: in audio, auto
			// (earpiece) and force; in video, auto (speaker) and earpiece. Example: audio with
			// speaker 1 gives 2, video with speaker 1 gives 0.
			switch (speaker)
			{
			case 0:
				if (vmode > 0)
					speaker = 1;
				else
					speaker = 2;
				break;
			case 1:
				if (vmode > 0)
					speaker = 0;
				else
					speaker = 2;
				break;
			case 2:
				if (vmode == 0)
					speaker = 1;
				else
					speaker = 0;
				break;
			}
			updateSpeaker();
		}
		else if (v == tabMute)
		{
			muted = !muted;
			activity.callMute(muted);
			updateMuted(muted);
		}
		else if (v == tabHold)
		{
			// Only the flag changes here; the hold icon and status text change through
			// updateHolded.
			holded = !holded;
			activity.callHold(holded);
		}
		else if (v == tabVideo)
		{
			//change vmode
			switch(vmode)
			{
			// Audio asks for duplex video (3: remote and local), and any video mode returns to
			// audio. The new mode goes to the activity before the views are rebuilt.
			case 0: //audio->video
				vmode = 3;
				break;
			case 1: //remote video -> audio
				vmode = 0;
				break;
			case 2: //local video -> audio
				vmode = 0;
				break;
			case 3: //duplex video->audio
				vmode = 0;
				break;
			}
			activity.videoRequest(vmode);
			videoMode(vmode);
		}
		else if (v == tabSwCamera)
		{
			activity.switchCamera();
		}
	}

	/**
	 * Shows at most one Accept/Reject dialog; a call while one is open is ignored. isRequest above
	 * zero also creates the tone generator, so the tick timer beeps. Both buttons and the 30 s
	 * timeout end in videoDialogCancel.
	 */
	public void videoDialog(int isRequest)
	{
		if (alertDialog != null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Video Request");
		builder.setMessage("Enable Video?");
		builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	callModifyingAccept(true);
	    }});
		builder.setNegativeButton("Reject", new DialogInterface.OnClickListener() 
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	callModifyingAccept(false);
		}});
		alertDialog = builder.create();
		alertDialog.show();
		if (isRequest > 0)
			startBeep();
		dialogTimer.start(30000);
	}
	
	private void videoDialogCancel()
	{
		// Clearing alertDialog to null at the end is what lets videoDialog open the next dialog.
		dialogTimer.stop();
		stopBeep();
		if (alertDialog != null)
		{
			alertDialog.dismiss();
			alertDialog = null;
		}
	}
	
	private void callModifyingAccept(boolean accept)
	{
		// The dialog closes before the answer goes to the activity; a timeout closes it without
		// sending any answer.
		videoDialogCancel();
		activity.callModifyingAccept(accept);
	}
	
	@Override
	public void onTimeout(vmTimer t) {
		// Only the dialog timer is handled; any other timer delivered here is ignored.
		if (t == dialogTimer)
		{
			videoDialogCancel();
		}
	}

	/**
	 * Bit 1 keeps a remote VideoView and bit 2 a local CameraView, each created on demand and
	 * removed when its bit clears; e.g. 2 removes the remote view and keeps or creates the camera.
	 * The field is set only after the views change, then the speaker value is mapped so output
	 * stays the same: in video, force (2) becomes auto, which is also speaker; in audio, earpiece
	 * (0) becomes auto, which is also earpiece.
	 */
	public void videoMode(int vmode)
	{
		vmlog(String.format("incall layout video %d", vmode));
		if (vmode != 0)
		{
			numpad.setVisibility(View.GONE);
			pictureView.setVisibility(View.GONE);
			tabNumpad.setVisibility(View.GONE);
			tabSwCamera.setVisibility(View.VISIBLE);
		}
		//videoview exist?
		if ((vmode & 1) != 0)
		{
			if (videoView == null)
			{
				videoView = new VideoView(activity);
				videoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				videoFrame.addView(videoView);
			}
		}
		else
		{
			//videoview stop
			if (videoView != null)
			{
				videoFrame.removeView(videoView);
				videoView = null;
			}
		}
		//local video exist?
		if ((vmode & 2) != 0)
		{
			if (cameraView == null)
			{
				cameraView = new CameraView(activity);
				// The local preview is a fixed 180x240 pixel box in the frame's bottom right
				// corner, set as a media overlay so it draws above the remote video surface.
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(180, 240);
				cameraView.setLayoutParams(p);
				p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				cameraView.setZOrderMediaOverlay(true);
				videoFrame.addView(cameraView);
			}
		}
		else
		{
			//camera stop
			if (cameraView != null)
			{
				videoFrame.removeView(cameraView);
				cameraView = null;
			}
		}
		//audio only: show photo and numpad tab, hide camera switch
		if (vmode == 0)
		{
			numpad.setVisibility(View.GONE);
			pictureView.setVisibility(View.VISIBLE);
			tabSwCamera.setVisibility(View.GONE);
			tabNumpad.setVisibility(View.VISIBLE);
		}
		this.vmode = vmode;
		//update speaker mode
		if (vmode > 0)
		{
			if (speaker == 2) speaker = 1;
		}
		else
		{
			if (speaker == 0) speaker = 1;
		}
		updateSpeaker();
	}
	
	public void onVideoFormat(int w, int h)
	{
		// Resizes the remote view to fill the square frame while keeping the stream's aspect
		// ratio, centred; it does nothing when there is no remote video.
		if (videoView != null)
		{
			vmlog(String.format("incall layout video format %d %d", w, h));
			// Both ratios use the side of the square video frame, the shorter screen side. Example:
			// side 1080 and 640x480 give zoom 1.6875, which is 1080x810.
			int l = Math.min(activity.metrics.widthPixels, activity.metrics.heightPixels);
			double zoom = Math.min((double) l / w, (double) l / h);
			// The int casts truncate, so a side may come out one pixel short of the frame.
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int)(w * zoom), (int)(h * zoom));
			videoView.setLayoutParams(p);
			p.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
	}
	
	private void updateSpeaker()
	{
		//1-auto, 2-force, 0-earpiece
		activity.setSpeaker(speaker == 2 || (speaker == 1 && vmode > 0));
		tabSpeaker.post(new Runnable(){
			public void run()
			{
				tabSpeaker.setImageResource((speaker == 2 || (speaker == 1 && vmode > 0)) ? R.drawable.speaker_green : R.drawable.speaker_white);
			}
		});
	}

	/**
	 * Records a speaker state reported from elsewhere as force (true) or earpiece (false) and
	 * updates only the icon, set directly, without calling activity.setSpeaker back.
	 */
	public void updateSpeaker(boolean s)
	{
		if (s)
			speaker = 2;
		else
			speaker = 0;
		tabSpeaker.setImageResource((speaker == 2 || (speaker == 1 && vmode > 0)) ? R.drawable.speaker_green : R.drawable.speaker_white);
	}
	
	/**
	 * Also used by the mute tab after it flips the flag; the status text becomes Muted or
	 * Connected, replacing whatever update last set.
	 */
	public void updateMuted(boolean m)
	{
		muted = m;
		tabMute.setImageResource(muted ? R.drawable.mute_green : R.drawable.mute_white);
		update(muted ? "Muted" : "Connected");
	}

	public void updateHolded(boolean h)
	{
		// Sets the hold flag and swaps the icon to play while held; the status text becomes On
		// hold or Connected.
		holded = h;
		tabHold.setImageResource(holded ? R.drawable.play_white : R.drawable.pause_white);
		update(holded ? "On hold" : "Connected");
	}
}
