/*
 * Hosts every screen of the app in one activity, swapping full-screen layouts (policy, dialer,
 * contacts, history, chat list, chat, ringing, in-call) with setContentView and keeping one field
 * per layout, where a non-null field means that screen is open. While the activity is visible it
 * starts and binds RegisterService and forwards call, audio and video controls to the bound
 * service. Service events arrive as local broadcasts, and procIntent routes them to the call,
 * chat, status and video handlers. Background tasks fetch tariff text, post chat messages and
 * report the push token over HTTP, signing requests with an MD5 hex digest of account, password
 * and payload. Default shared preferences hold the username, password, push token and the token's
 * last report time.
 */
package eu.obdenex.talk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import eu.obdenex.talk.layout.ChatLayout;
import eu.obdenex.talk.layout.ChatListLayout;
import eu.obdenex.talk.layout.ContactsLayout;
import eu.obdenex.talk.layout.HistoryLayout;
import eu.obdenex.talk.layout.IncallLayout;
import eu.obdenex.talk.layout.MainLayout;
import eu.obdenex.talk.layout.PolicyLayout;
import eu.obdenex.talk.layout.RingingLayout;
import eu.obdenex.talk.layout.VmobLayout;
import eu.obdenex.talk.layout.VmobSliderListener;

import java.security.MessageDigest;

/**
 * Serves as the click listener for the screens' buttons, whose view IDs match the CLICK_ID
 * constants, and as the slider listener for the ringing screen's accept and reject handles.
 */
public class MainActivity extends Activity implements
  View.OnClickListener, VmobSliderListener
{
  /**
   * Equal to the platform layout parameter values for match-parent (-1) and wrap-content (-2), so
   * layouts can pass them as sizes.
   */
  public static final int MATCH = -1;
  public static final int WRAP = -2;
  /**
   * onClick switches on these values as view IDs, so a button must carry exactly one of them to
   * reach its handler.
   */
  public static final int CLICK_ID_TARIF = 101;
  public static final int CLICK_ID_CONTACTS = 102;
  public static final int CLICK_ID_HISTORY = 103;
  public static final int CLICK_ID_CHATS = 104;
  public static final int CLICK_ID_SETUP = 105;
  public static final int CLICK_ID_POLICY_ACCEPT = 120;
  public static final int CLICK_ID_POLICY_DECLINE = 121;
  /**
   * Null whenever the activity is not bound; every forwarding method checks it first and either
   * logs or drops the request.
   */
  RegisterService mService;
  /**
   * Kept so unbindService can hand the platform the same connection object that was bound.
   */
  RegisterConnection mConnection;
  public DisplayMetrics metrics;
  public VmobHistory calldb;
  public ChatStorage chatdb;
  private LocalBroadcastManager
	localBroadcastManager;
  private ActivityBroadcastReceiver
	broadcastReceiver;
  private MainLayout mainLayout;
  private ContactsLayout contactsLayout;
  private HistoryLayout historyLayout;
  private ChatListLayout chatListLayout;
  private ChatLayout chatLayout;
  private PolicyLayout policyLayout;
  private IncallLayout incallLayout;
  private RingingLayout ringingLayout;
  /**
   * Set just before a GetTariffTask starts and cleared in its onPostExecute, so repeated taps
   * while a request runs are ignored.
   */
  private boolean tariffInProgress;
  /**
   * The two request codes tell onActivityResult whether prefs were opened on first setup or from
   * the setup button; RUN_BASIC_PREF is a permission request code that makes
   * onRequestPermissionsResult open the first-setup prefs.
   */
  private final static int REQUEST_CODE_PREFS_INIT = 2345;
  private final static int REQUEST_CODE_PREFS_OPEN = 3456;
  private final static int RUN_BASIC_PREF = 1357;
  /**
   * msgNotif (ID 103) announces incoming chats and missNotif (ID 102) is cancelled once no missed
   * calls remain; the two IDs differ so cancelling one leaves the other.
   */
  private VmobNotification msgNotif;
  private VmobNotification missNotif;
  /**
   * Non-null while a token report is running; the FCM token callback checks it so it does not
   * start a second report.
   */
  ReportGcmTask reportGcmTask;

  /**
   * Scales density-independent pixels by the screen density and truncates, e.g. x = 10 at density
   * 2.75 gives 27.5, returned as 27; metrics is set in onCreate, so this must not be called
   * earlier.
   */
  public int dp(int x)
  {
	return (int)(x * metrics.density);
  }

  /**
   * From Android 8.0 a service started this way must be started as a foreground service; any
   * exception from the start is only logged, and the activity goes on without the service.
   */
  private void startService()
  {
	try
	{
	  Intent kintent = new Intent(this, RegisterService.class);
	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		startForegroundService(kintent);
	  else
		startService(kintent);
	}
	catch(Exception ex)
	{
	  vmlog(String.format("activity start service %s", ex.toString()));
	}
  }

  /**
   * Returns true at once if already connected; flag 0 means binding does not create the service,
   * so startService has to run first, which is the order onStart and onActivityResult use.
   */
  private boolean bindService()
  {
	 if(mService != null)
		return true;
	mConnection = new RegisterConnection();
	return bindService(new Intent(this, RegisterService.class),
	  mConnection, 0);
  }

  /**
   * mService is cleared here because onServiceDisconnected is not delivered for a voluntary
   * unbind.
   */
  private void unbindService()
  {
	mService = null;
	if(mConnection != null)
	  unbindService(mConnection);
	mConnection = null;
  }

  /**
   * Stores the bound service in mService and rebuilds the call screen on connect, because onStop
   * removes call screens when the activity leaves view.
   */
  private class RegisterConnection implements ServiceConnection
  {
	public RegisterConnection()
	{
	}

	public void onServiceConnected(ComponentName classname,
	  IBinder service)
	{
	  // The cast holds only for the local binder RegisterService hands out to clients in the same
	  // process.
	  mService = ((RegisterService.RegisterBinder)service).getService();
	  UserAgentStatus mstatus = mService.getAgentStatus();
	  // A started call gets the in-call screen with its elapsed ticks, speaker, mute and hold
	  // state restored; a ringing call gets the ringing screen and is forced onto the lock screen;
	  // any other state leaves the current screen.
	  if(mstatus != null && mstatus.state == UserAgent.STARTED)
	  {
		String hisnum = mstatus.dialed;
		String hisname = mstatus.name;
		pushLayout(incallLayout = new IncallLayout(
		  MainActivity.this, "Connected", hisnum, hisname));
		incallLayout.startTicks(mstatus.ticks);
		incallLayout.updateSpeaker(mstatus.speaker);
		incallLayout.updateMuted(mstatus.muted);
		incallLayout.updateHolded(mstatus.held);
	  }
	  else if(mstatus != null && mstatus.state == UserAgent.RINGING)
	  {
		String hisnum = mstatus.dialed;
		String hisname = mstatus.name;
		pushLayout(ringingLayout = new RingingLayout(
		  MainActivity.this, MainActivity.this, hisnum, hisname, 0));
		ensureVisible(true);
	  }
	}

	public void onServiceDisconnected(ComponentName classname)
	{
	  mService = null;
	}
  };

  /**
   * The video forwarders log when no service is bound, while the plain call controls further down
   * drop the request silently.
   */
  public void videoRequest(int role)
  {
	if(mService != null)
	  mService.videoRequest(role);
	else
	  vmlog(String.format("activity video request %d, but no service",
		role));
  }

  public void switchCamera()
  {
	if(mService != null)
	  mService.switchCamera();
	else
	  vmlog(String.format("activity switch camera, but no service"));
  }

  public void callModifyingAccept(boolean accept)
  {
	if(mService != null)
	  mService.callModifyingAccept(accept);
	else
	  vmlog(String.format("activity call modifying accept, but no service"));
  }

  public void videoSurface(SurfaceHolder holder, int w, int h)
  {
	if(mService != null)
	  mService.videoSurface(holder, w, h);
	else
	  vmlog(String.format("activity video surface %s %d %d, but no service",
		holder != null ? "on" : "off", w, h));
  }

  public void previewSurface(SurfaceHolder holder, int w, int h)
  {
	// The current display rotation is read on each call and passed with the preview surface, as
	// the service has no window of its own to ask.
	int rotr = getWindowManager().getDefaultDisplay().getRotation();
	if(mService != null)
	  mService.previewSurface(holder, w, h, rotr);
	else
	  vmlog(String.format("activity preview surface %s %d %d %d, but no service",
		holder != null ? "on" : "off", w, h, rotr));
  }

  /**
   * setSpeaker, callMute, callHold, callHang and callDtmf do nothing when unbound.
   */
  public void setSpeaker(boolean value)
  {
	if(mService != null)
	  mService.setSpeaker(value);
  }

  public void callMute(boolean value)
  {
	if(mService != null)
	  mService.callMute(value);
  }

  public void callHold(boolean value)
  {
	if(mService != null)
	  mService.callHold(value);
  }

  public void callHang()
  {
	if(mService != null)
	  mService.callHang();
  }

  public void callDtmf(char what)
  {
	if(mService != null)
	  mService.callDtmf(what);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
	super.onCreate(savedInstanceState);

	// Installed on the main thread only; the handler logs the throwable and then passes it to the
	// default handler, if one is set.
	Thread.currentThread().setUncaughtExceptionHandler(
	  new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread t, Throwable ex)
		{
		  VMLog.log("activity uncaught " + ex.toString());
		  // handed on, so the app ends and can start again
		  if(Thread.getDefaultUncaughtExceptionHandler() != null)
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(t, ex);
		}
	  });

	// Fixed portrait orientation; metrics below is read once and not refreshed, which this keeps
	// valid.
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	// Filled before any layout is built, since layouts may call dp.
	metrics = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(metrics);

	calldb = new VmobHistory(this);
	chatdb = new ChatStorage(this);

	// Chat notification settings; tapping it opens this activity, and showChatNotification
	// replaces title and text per message.
	msgNotif = new VmobNotification(this);
	msgNotif.setID(103);
	msgNotif.setTitle("Voice Chat");
	msgNotif.setIconSmall(R.drawable.logo);
	msgNotif.setIconBig(BitmapFactory.decodeResource(
	  getResources(), R.drawable.logo));
	msgNotif.setVibrate(true);
	msgNotif.setSound(true);
	msgNotif.setLights(true);
	msgNotif.setAutoCancel(true);
	msgNotif.setTarget(MainActivity.class);

	// Only the ID is set because this class just cancels the missed-call notification and never
	// shows it.
	missNotif = new VmobNotification(this);
	missNotif.setID(102);

	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	broadcastReceiver = new ActivityBroadcastReceiver();
	mainLayout = new MainLayout(this);

	// Both username and password must be non-empty to go straight to the dialer; otherwise the
	// policy screen is set, and its non-null field stops onStart from starting the service until
	// the policy is accepted.
	SharedPreferences policy = PreferenceManager.getDefaultSharedPreferences(this);
	String vmuser = policy.getString("pref_username_key", null);
	String vmpass = policy.getString("pref_passwd_key", null);
	if(vmuser != null && vmpass != null && vmuser.length() > 0 && vmpass.length() > 0)
	  pushLayout(mainLayout);
	else
	  setContentView(policyLayout = new PolicyLayout(this));
  }

  @Override
  protected void onDestroy()
  {
	// The two databases opened in onCreate are closed here, so the layouts must not reach calldb
	// or chatdb after destruction.
	calldb.close();
	chatdb.close();
	super.onDestroy();
  }

  /**
   * Sends the user to the system overlay permission page for this package; procIntent shows it on
   * Android 6.0 and later when the permission is missing.
   */
  public void showOverlayDialog()
  {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Permission required");
    builder.setMessage("Please enable 'Appear on Top' setting for Voice Chat app");
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	  public void onClick(DialogInterface dialog, int whichButton)
      {
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
	  }
	});
	builder.create().show();
  }

  /**
   * Distinct from a bare setContentView in that the layout's onPush runs after it is shown;
   * screens restored with setContentView (contacts, history) skip that hook.
   */
  private void pushLayout(VmobLayout l)
  {
	setContentView(l);
	l.onPush();
  }

  /**
   * On 8.1 and later the activity's own turn-screen-on and show-when-locked settings are used and,
   * when the keyguard is secure, dismissal is requested; older versions add or clear the
   * equivalent window flags.
   */
  private void ensureVisible(boolean visible)
  {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
	{
	  setTurnScreenOn(visible);
	  setShowWhenLocked(visible);
	  KeyguardManager kl = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
	  if(kl.isKeyguardSecure())
		kl.requestDismissKeyguard(this, null);
	}
	else
	{
	  if(visible)
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	  else
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}
  }

  @Override
  protected void onStart()
  {
	super.onStart();
	// Registered before binding so service events sent during startup reach procIntent; onStop
	// unregisters it to keep register and unregister calls paired.
	localBroadcastManager.registerReceiver(broadcastReceiver,
	  new IntentFilter("action_service_to_activity_broadcast"));
	ensureVisible(true);
	// The service runs only after the policy was accepted, which clears policyLayout.
	if(policyLayout == null)
	{
	  startService();
	  bindService();
	}
  }

  @Override
  protected void onStop()
  {
	// Leaving view unbinds, clears lock-screen display and drops any call screen;
	// onServiceConnected recreates the call screen from the agent status on the next start.
	unbindService();
	ensureVisible(false);
	localBroadcastManager.unregisterReceiver(broadcastReceiver);
	popCallScreen();
	super.onStop();
  }

  public void onClick(View v)
  {
	switch(v.getId())
	{
	  case CLICK_ID_TARIF:
		getTarif();
		break;
	  case CLICK_ID_CONTACTS:
		// Contacts open only if all of perms are granted; otherwise a request with code 0 is made,
		// onRequestPermissionsResult ignores it, and the user has to tap again.
		if(!permissions_ok(0))
		  break;
		pushLayout(contactsLayout = new ContactsLayout(this));
		break;
	  case CLICK_ID_HISTORY:
		pushLayout(historyLayout = new HistoryLayout(this));
		break;
	  case CLICK_ID_CHATS:
		pushLayout(chatListLayout = new ChatListLayout(this));
		break;
	  case CLICK_ID_SETUP:
		startActivityForResult(new Intent(this, PrefActivity.class),
		  REQUEST_CODE_PREFS_OPEN);
		break;
	  // Clearing policyLayout lets the next onStart start the service; prefs open now if
	  // permissions are granted, or after the RUN_BASIC_PREF permission result.
	  case CLICK_ID_POLICY_ACCEPT:
		pushLayout(mainLayout);
		policyLayout = null;
		if(permissions_ok(RUN_BASIC_PREF))
		  startActivityForResult(new Intent(this, PrefActivity.class),
			REQUEST_CODE_PREFS_INIT);
		break;
	  case CLICK_ID_POLICY_DECLINE:
		finish();
		break;
	}
  }

  /**
   * Back is swallowed during ringing or a call and otherwise closes one open screen at a time;
   * chat is checked before the chat list so a chat opened from the list returns to it.
   */
  @Override
  public void onBackPressed()
  {
	if(incallLayout != null)
	  return;
	if(ringingLayout != null)
	  return;
	if(contactsLayout != null)
	{
	  contactsLayout.onPop();
	  contactsLayout = null;
	  setContentView(mainLayout);
	  return;
	}
	if(historyLayout != null)
	{
	  historyLayout.onPop();
	  historyLayout = null;
	  // The missed-call notification is cleared only once history holds no missed calls, then the
	  // dialer's missed-call display is refreshed.
	  if(calldb.getMissedCallsCount() == 0)
		missNotif.cancel();
	  setContentView(mainLayout);
	  mainLayout.updateMissedCalls();
	  return;
	}
	if(chatLayout != null)
	{
	  chatLayout.onPop();
	  chatLayout = null;
	  // The chat notification likewise goes away only when no unread chats remain.
	  if(chatdb.getUnreadChatsCount() == 0)
		msgNotif.cancel();
	  if(chatListLayout != null)
		 pushLayout(chatListLayout);
	  else
		 pushLayout(mainLayout);
	  return;
	}
	if(chatListLayout != null)
	{
	  chatListLayout.onPop();
	  chatListLayout = null;
	  pushLayout(mainLayout);
	  return;
	}
	super.onBackPressed();
  }

  public void displayChat(String who)
  {
	pushLayout(chatLayout = new ChatLayout(this, who));
  }

  /**
   * Works only while the chat list is open; on confirm the list's onPop and onPush surround the
   * delete so the list is rebuilt without the room.
   */
  public void deleteChat(final String num)
  {
	if(chatListLayout == null)
	  return;
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(String.format("Deleting %s?", num));
	builder.setPositiveButton("delete", new DialogInterface.OnClickListener() {
	  public void onClick(DialogInterface dialog, int whichButton)
	  {
		chatListLayout.onPop();
		chatdb.deleteChatRoom(num);
		chatListLayout.onPush();
	  }
	});
	builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
	  public void onClick(DialogInterface dialog, int whichButton) { }
	});
	builder.create().show();
  }

  /**
   * Pushes the dialer first so setDialString acts on the shown layout.
   */
  public void gotoDialer(String number)
  {
	pushLayout(mainLayout);
	mainLayout.setDialString(number);
  }


  /**
   * Null or empty targets are ignored; otherwise the service is handed CALLEV_OUT with the number
   * as callstr1.
   */
  public void callOut(String target)
  {
	if(target == null || target.length() <= 0)
	  return;
	Intent intent = new Intent(MainActivity.this, RegisterService.class);
	intent.putExtra("callevent", RegisterService.CALLEV_OUT);
	intent.putExtra("callstr1", target);
	startService(intent);
  }

  /**
   * Each broadcast is handled by the first matching branch: "nullevent", then a "report" status
   * string, then a positive video width, then a callevent of 0 or more, then a positive chatevent.
   */
  private void procIntent(Intent intent)
  {
	if(intent.hasExtra("nullevent"))
	{
	  // The "nullevent" branch refreshes chat, missed counts and status, checks the overlay
	  // permission, and then manages the push token, but only with stored credentials.
	  ensureVisible(false);
	  if(chatLayout != null)
		chatLayout.reloadMessages();
	  if(mainLayout != null)
	  {
		mainLayout.updateMissedCalls();
		mainLayout.updateMissedChats();
		mainLayout.setStatusString("");
	  }
	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	  {
		if(!Settings.canDrawOverlays(this))
		  showOverlayDialog();
	  }
	  // Check if prefs exist (user name and password)
	  SharedPreferences policy = PreferenceManager.getDefaultSharedPreferences(this);
	  String vmuser = policy.getString("pref_username_key", null);
	  String vmpass = policy.getString("pref_passwd_key", null);
	  if(vmuser == null || vmpass == null || vmuser.length() == 0 || vmpass.length() == 0)
		  return;
	  // Check if GCM id available
	  String fcmtoken = policy.getString("fcm_token_value", null);
	  if(fcmtoken == null)
	  {
		generateFcmToken();
		return;
	  }
	  // Check if GCM id not reported
	  long prevtime = policy.getLong("fcm_token_rep_time", 0);
	  if(prevtime == 0)
	  {
		Intent rservice = new Intent(this, RegisterService.class);
		rservice.putExtra("report_fcm_key", fcmtoken);
		startService(rservice);
	  }
	  // Check if GCM id old
	  long nowtime = System.currentTimeMillis();
	  // 24 * 60 * 60 * 1000 is 86,400,000 ms, within int range; a successful report stores its
	  // time, so the HTTP report repeats at most about once a day per this branch.
	  if(nowtime - prevtime > 24 * 60 * 60 * 1000)
	  {
		reportGcmTask = new ReportGcmTask();
		reportGcmTask.execute(fcmtoken, vmuser, vmpass);
	  }
	  return;
	}
	String report = intent.getStringExtra("report");
	if(report != null)
	{
	  if(mainLayout != null)
		mainLayout.setStatusString(report);
	  return;
	}
	// Height defaults to -1 if absent and is passed on unchecked; nothing happens when no in-call
	// screen is open.
	int videoWidth = intent.getIntExtra("video_width", -1);
	if(videoWidth > 0)
	{
	  int videoHeight = intent.getIntExtra("video_height", -1);
	  if(incallLayout != null)
		incallLayout.onVideoFormat(videoWidth, videoHeight);
	  return;
	}
	int callevent = intent.getIntExtra("callevent", -1);
	if(callevent >= 0)
	{
	  procCallIntent(intent);
	  return;
	}
	int chatevent = intent.getIntExtra("chatevent", -1);
	if(chatevent > 0)
	{
	  procChatIntent(intent);
	  return;
	}
  }

  private void procCallIntent(Intent intent)
  {
	// The extras mean different things per event: callstr1 is the number, callstr2 the name or an
	// end reason, and callint a flag or video mode depending on the event.
	int callevent = intent.getIntExtra("callevent", -1);
	vmlog(String.format("activity intent callev %d", callevent));
	int callint = intent.getIntExtra("callint", 0);
	String callstr1 = intent.getStringExtra("callstr1");
	String callstr2 = intent.getStringExtra("callstr2");
	int ticks = intent.getIntExtra("call_ticks", -1);
	switch(callevent)
	{
	  case RegisterService.CALLEV_IN:
	    // A second incoming event while the ringing screen is up is ignored, so the first caller's
	    // screen stays.
	    if(ringingLayout == null)
		  pushLayout(ringingLayout = new RingingLayout(
			this, this, callstr1, callstr2, callint));
		break;
	  case RegisterService.CALLEV_PROGRESS:
		if(incallLayout != null)
		  incallLayout.update("Progress...");
		break;
	  case RegisterService.CALLEV_RING:
		if(incallLayout != null)
		  incallLayout.update("Ringing...");
		break;
	  case RegisterService.CALLEV_OUT:
		// Only one in-call screen is created; repeats just keep the existing one.
		if(incallLayout == null)
	      pushLayout(incallLayout = new IncallLayout(
			this, "Calling...", callstr1, callstr2));
		break;
	  // An answered incoming call arrives here with no in-call screen, so the ringing screen is
	  // dropped, the keyguard dismissed on 8.0 and later, and a connected screen pushed; in both
	  // paths video mode, mute and hold are then applied.
	  case RegisterService.CALLEV_ACTIVE:
		if(incallLayout != null)
		  incallLayout.update("Connected");
		else
		{
		  if(ringingLayout != null)
		  {
			ringingLayout.onPop();
			ringingLayout = null;
		  }
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		  {
			KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
			keyguardManager.requestDismissKeyguard(this, null);
		  }

		  pushLayout(incallLayout = new IncallLayout(
			this, "Connected", callstr1, callstr2));
		}
		incallLayout.videoMode(callint);
		incallLayout.updateMuted(intent.getBooleanExtra("call_muted", false));
		incallLayout.updateHolded(intent.getBooleanExtra("call_held", false));
		break;
	  // Ending is two steps: END1 only shows the end text on whichever call screen is up, and a
	  // later POP1 removes it.
	  case RegisterService.CALLEV_END1:
		if(incallLayout != null)
		  incallLayout.onCallEnded(callstr2 != null ? callstr2 : "Call Ended");
		if(ringingLayout != null)
		  ringingLayout.update("Call Cancelled");
		break;
	  case RegisterService.CALLEV_POP1:
		popCallScreen();
		break;
	  case RegisterService.CALLEV_VIDEO:
		if(incallLayout != null)
		  incallLayout.videoDialog(callint);
		break;
	}
	// Any call event may carry elapsed ticks; a value of 0 or more restarts the in-call timer, and
	// -1 (absent) leaves it.
	if(ticks >= 0)
	{
	  if(incallLayout != null)
		incallLayout.startTicks(ticks);
	}
  }

  /**
   * Removes one call screen, ringing before in-call, then shows the first open screen in the order
   * contacts, history, chat, chat list, else the dialer; with no call screen up it only clears the
   * lock-screen flags.
   */
  private void popCallScreen()
  {
	ensureVisible(false);
	if(ringingLayout != null)
	{
	  ringingLayout.onPop();
	  ringingLayout = null;
	}
    else if(incallLayout != null)
	{
	  incallLayout.onPop();
	  incallLayout = null;
	}
	else
	{
	  return;
	}
	if(contactsLayout != null)
	  setContentView(contactsLayout);
	else if(historyLayout != null)
	  setContentView(historyLayout);
	else if(chatLayout != null)
	  setContentView(chatLayout);
	else if(chatListLayout != null)
	  setContentView(chatListLayout);
	else
	  pushLayout(mainLayout);
  }

  private void procChatIntent(Intent intent)
  {
	// The chat event value is the message row ID; callint non-zero marks a received message, zero
	// a delivery state change.
	int chatID = intent.getIntExtra("chatevent", -1);
	if(chatID <= 0)
	  return;
	boolean received;
	int receivedFlag = intent.getIntExtra("callint", 0);
	if(receivedFlag != 0)
	  received = true;
	else
	  received = false;
	// For received messages callstr1 is the sender and callstr2 the body; for state changes
	// callstr1 carries the new numeric state.
	String chatfrom = intent.getStringExtra("callstr1");
	String chatbody = intent.getStringExtra("callstr2");
	if(received)
	{
	  // If arrived message from displayed name, mark it read and display it
	  // Otherwise show or update msgNotif
	  // If displayed chat list layout, refresh it
	  if(chatLayout != null)
	  {
		if(chatLayout.senderMatches(chatfrom))
		{
		  chatdb.chatMarkRead(chatID);
		  chatLayout.onMessageReceived(chatID, chatbody);
		}
		else
		{
		  showChatNotification(chatfrom, chatbody);
		}
	  }
	  else
	  {
		showChatNotification(chatfrom, chatbody);
		// With no chat open, the list is told the sender so it can refresh, or, if the list is
		// closed, the dialer updates its unread count.
		if(chatListLayout != null)
		  chatListLayout.onMessageReceived(chatfrom);
		else
		  mainLayout.onMessageReceived();
	  }
	}
	else
	{
	  // If displayed chat window relatd to this id, redraw received alert
	  if(chatLayout != null && chatLayout.msgMatches(chatID))
		chatLayout.onMessageStateChanged(Integer.parseInt(chatfrom));
	}
  }

  private static void vmlog(String line)
  {
	VMLog.log(line);
  }

  private void showChatNotification(String source, String chatbody)
  {
	msgNotif.setTitle(source);
	msgNotif.setMessage(chatbody);
	msgNotif.show();
  }

  /**
   * which == 1 accepts as audio; any other value accepts with video.
   */
  public void onLeftHandleTriggered(int which)
  {
	if(which == 1)
	  ringingFin(RegisterService.CALLEV_ACCEPT_AUDIO);
	else
	  ringingFin(RegisterService.CALLEV_ACCEPT_VIDEO);
  }

  /**
   * Rejecting hangs up through the service, drops the call screen and closes the activity.
   */
  public void onRightHandleTriggered(int which)
  {
	callHang();
	popCallScreen();
	finish();
  }

  /**
   * The call screen is dropped before the accept broadcast is sent; the service then reports
   * CALLEV_ACTIVE, which builds the in-call screen.
   */
  private void ringingFin(int ename)
  {
	popCallScreen();
	Intent intent = new Intent("action_activity_to_service_broadcast",
	  null, MainActivity.this, RegisterService.class);
	intent.putExtra("callevent", ename);
	localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * True only if both an encoder and a decoder can be created for the MIME type, e.g. "video/avc";
   * each codec is released at once and any exception yields false.
   */
  private static boolean codecSupported(String mime)
  {
	MediaCodec cod;
	try
	{
	  cod = MediaCodec.createEncoderByType(mime);
	  if(cod == null)
		return false;
	  cod.release();
	  cod = MediaCodec.createDecoderByType(mime);
	  if(cod == null)
		return false;
	  cod.release();
	}
	catch(Exception ex)
	{
	  vmlog(ex.toString());
	  return false;
	}
	return true;
  }

  @Override
  protected void onActivityResult(int request, int rc, Intent res)
  {
	// PREF_RES_EXIT from either request stops the service and closes the app; on first setup,
	// changes start and bind the service only once both credentials exist, while later changes
	// just tell the running service via "pref_changed".
	switch(request)
	{
	  case REQUEST_CODE_PREFS_INIT:
		if(rc == PrefActivity.PREF_RES_EXIT)
		{
		  unbindService();
		  stopService(new Intent(this, RegisterService.class));
		  finish();
		}
		else if(rc == PrefActivity.PREF_RES_CHANGES)
		{
		  SharedPreferences policy = PreferenceManager.getDefaultSharedPreferences(this);
		  String vmuser = policy.getString("pref_username_key", null);
		  String vmpass = policy.getString("pref_passwd_key", null);
		  if(vmuser == null || vmpass == null || vmuser.length() <= 0 || vmpass.length() <= 0)
			break;
		  startService();
		  bindService();		  
		}
		break;
	  case REQUEST_CODE_PREFS_OPEN:
		if(rc == PrefActivity.PREF_RES_EXIT)
		{
		  unbindService();
		  stopService(new Intent(this, RegisterService.class));
		  finish();
		}
		else if(rc == PrefActivity.PREF_RES_CHANGES)
		{
		  Intent prefintent = new Intent(this, RegisterService.class);
		  prefintent.putExtra("pref_changed", true);
		  startService(prefintent);
		}
	    break;
	  default:
		super.onActivityResult(request, rc, res);
	}
  }

  /**
   * Writes two lowercase hex digits per byte; the mask after the unsigned shift drops sign
   * extension, e.g. byte 0xA3 (-93) gives high nibble a and low nibble 3, so "a3".
   */
  private static String HEX(byte [] x)
  {
	String result = "";
	for(int i = 0; i < x.length; i++)
	{
	  String hh = Integer.toHexString((x[i] >>> 4) & 0x0F);
	  String ll = Integer.toHexString(x[i] & 0x0F);
	  result += hh; result += ll;
	}
	return result;
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuitem)
  {
	// The hundreds digit of the item ID picks the list that raised the menu (1 dialer, 2 history,
	// 3 chat list) and the rest picks the action, e.g. 202 reads the number from the history tag
	// and opens a chat.
	if(menuitem.getItemId() / 100 == 1)
	{
	  // mainLayout context menu
	  String ww = (String)((ExpandableListView.ExpandableListContextMenuInfo)menuitem.getMenuInfo()).
		targetView.getTag();
	  // The tag is reduced to a dialable number; an empty result skips the action, and the menu
	  // still counts as handled.
	  ww = digitOnly(ww);
	  if(ww != null && ww.length() > 0)
	  {
		if(menuitem.getItemId() == 101)
		  callOut(ww);
		else if(menuitem.getItemId() == 102)
		  displayChat(ww);
	  }
	  return true;
	}
	else if(menuitem.getItemId() / 100 == 2)
	{
	  // histoyLayout context menu
	  String ww = (String)((ExpandableListView.ExpandableListContextMenuInfo)menuitem.getMenuInfo()).
		targetView.getTag(R.id.history_num);
	  ww = digitOnly(ww);
	  if(ww != null && ww.length() > 0)
	  {
		if(menuitem.getItemId() == 201)
		  callOut(ww);
		else if(menuitem.getItemId() == 202)
		  displayChat(ww);
	  }
	  return true;
	}
	else if(menuitem.getItemId() / 100 == 3)
	{
	  // chatListLayout context menu
	  String ww = (String)((AdapterView.AdapterContextMenuInfo)menuitem.getMenuInfo()).
		targetView.getTag();
	  ww = digitOnly(ww);
	  if(ww != null && ww.length() > 0)
	  {
		if(menuitem.getItemId() == 301)
		  callOut(ww);
		else if(menuitem.getItemId() == 302)
		  displayChat(ww);
		else if(menuitem.getItemId() == 310)
		  deleteChat(ww);
	  }
	  return true;
	}
	return super.onContextItemSelected(menuitem);
  }

  /**
   * Trims, drops everything from the first '@', and keeps digits plus a '+' only at the start; any
   * ASCII letter makes the trimmed pre-'@' text come back unchanged.
   */
  private static String digitOnly(String source)
  {
	if(source == null)
	  return null;
	source = source.trim();

	int index = source.indexOf('@');
	if(index >= 0)
	  source = source.substring(0, index);

	StringBuffer buf = new StringBuffer();
	char c;
	int length = source.length();
	// Worked cases: " +49 (151) 123-45@host" gives "+4915112345", "1+2" gives "12", and
	// "alice@host" gives "alice".
	for(index = 0; index < length; index++)
	{
	  c = source.charAt(index);
	  if(c == '+')
	  {
		if(buf.length() == 0)
		  buf.append(c);
		continue;
	  }
	  else if(c >= '0' && c <= '9')
	  {
		buf.append(c);
		continue;
	  }
	  else if(c >= 'a' && c <= 'z')
		return source;
	  else if(c >= 'A' && c <= 'Z')
		return source;
	}
	return buf.toString();
  }

  public void showDialog(String title, String message)
  {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(title);
	builder.setMessage(message);
	builder.setPositiveButton("OK", null);
	builder.create().show();
  }

  /**
   * Runs the tariff lookup off the main thread and shows the reply text in a dialog.
   */
  private class GetTariffTask extends AsyncTask<String, Void, String>
  {
	// params string user=<accid>&domain=<voip.domain>&target=target number
	protected String doInBackground(String... params)
	{
	  String result = "Not initialized.";
	  VmobHttp hreq = new VmobHttp(MainActivity.this);
	  // At most 512 bytes of the reply are kept and decoded with the platform charset; a
	  // non-positive count means no dialog, but the in-progress flag is cleared either way.
	  byte [] buf = new byte [512];
	  int count = hreq.get("https://talk.example/appscript/rates/rates.php", params[0], buf);
	  if(count > 0)
		result = new String(buf, 0, count);
	  else
		result = null;
	  return result;
	}

	protected void onPostExecute(String result)
	{
	  if(result != null)
		showDialog("Tariff information", result);
	  tariffInProgress = false;
	}
  }

  /**
   * Returns the part of the stored username before '@', e.g. "alice@host" gives "alice" and
   * "alice" stays "alice"; null when nothing is stored.
   */
  public String getUsername()
  {
	SharedPreferences policy = PreferenceManager.getDefaultSharedPreferences(this);
	String voipuser = policy.getString("pref_username_key", null);
	if(voipuser == null || voipuser.length() == 0)
	  return null;
	int x = voipuser.indexOf('@');
	if(x >= 0)
	  voipuser = voipuser.substring(0, x);
	return voipuser;
  }

  /**
   * Returns the text after '@', or the built-in default domain when there is no '@'; "alice@"
   * yields an empty string, which getTarif reports as missing.
   */
  public String getDomain()
  {
	SharedPreferences policy = PreferenceManager.getDefaultSharedPreferences(this);
	String voipuser = policy.getString("pref_username_key", null);
	if(voipuser == null || voipuser.length() == 0)
	  return null;
	int x = voipuser.indexOf('@');
	if(x >= 0)
	  return voipuser.substring(x + 1);
	else
	  return "talk.example";
  }

  private void getTarif()
  {
	if(tariffInProgress)
	  return;

	String userhere = getUsername();
	if(userhere == null || userhere.length() == 0)
	{
	  showDialog("Tariff information", "missing username");
	  return;
	}
	String domainhere = getDomain();
	if(domainhere == null || domainhere.length() == 0)
	{
	  showDialog("Tariff information", "missing domain");
	  return;
	}
	// Builds user=...&domain=..., adding &target= only when the dialer holds a number, so the
	// reply can cover that destination.
	StringBuffer ww = new StringBuffer();
	ww.append("user="); ww.append(userhere);
	ww.append("&domain="); ww.append(domainhere);
	String dstring = mainLayout.getDialString();
	if(dstring != null && dstring.length() > 0)
	{
	  ww.append("&target="); ww.append(dstring);
	}
	tariffInProgress = true;
	new GetTariffTask().execute(ww.toString());
  }

  /**
   * prerowid is the row of the message already stored locally; it travels as a decimal string so
   * ChatTask can update that row's status when done.
   */
  public void sendChatMsg(int prerowid, String target, String chatbody)
  {
	if(target == null || target.length() == 0)
	  return;
	if(chatbody == null || chatbody.length() == 0)
	  return;
	SharedPreferences policy = PreferenceManager.getDefaultSharedPreferences(this);
	String vmuser = policy.getString("pref_username_key", null);
	if(vmuser == null || vmuser.length() == 0)
	  return;
	String vmpass = policy.getString("pref_passwd_key", null);
	if(vmpass == null || vmpass.length() == 0)
	  return;
	new ChatTask().execute(vmuser, vmpass,
	  String.format("%d", prerowid), target, chatbody);
  }

  /**
   * Every entry must be granted for permissions_ok to return true, and the whole list is requested
   * together.
   */
  static final String [] perms =
  {
	Manifest.permission.INTERNET,
	Manifest.permission.ACCESS_NETWORK_STATE,
	Manifest.permission.WAKE_LOCK,
	Manifest.permission.RECORD_AUDIO,
	Manifest.permission.MODIFY_AUDIO_SETTINGS,
	Manifest.permission.VIBRATE,
	Manifest.permission.CAMERA,
	Manifest.permission.READ_CONTACTS,
	Manifest.permission.FOREGROUND_SERVICE
  };

  /**
   * Stops checking at the first missing permission, requests the full list under the given code
   * and returns false; the outcome arrives later in onRequestPermissionsResult.
   */
  public boolean permissions_ok(int request)
  {
	boolean granted = true;

	for(int i = 0; i < perms.length; i++)
	{
	  if(ContextCompat.checkSelfPermission(this, perms[i]) != PackageManager.PERMISSION_GRANTED)
	  {
		granted = false;
		break;
	  }
	}
	if(!granted)
	  ActivityCompat.requestPermissions(this, perms, request);
	return granted;
  }

  /**
   * Only RUN_BASIC_PREF is acted on, by opening the first-setup prefs; other codes, such as 0 from
   * the contacts button, do nothing.
   */
  public void onRequestPermissionsResult(int request, String[] perms, int[] grants)
  {
	// XXX check if granted
	if(request == RUN_BASIC_PREF)
	{
	  startActivityForResult(new Intent(this, PrefActivity.class),
		REQUEST_CODE_PREFS_INIT);
	}
  }

  private class ChatTask extends AsyncTask<String, Void, Boolean>
  {
	/**
	 * Holds the local message row ID between the background call and onPostExecute.
	 */
	String mid;

	protected Boolean doInBackground(String... params)
	{
	  // params xstring vmbotaddr, vmbotpass, mid, target, chatbody
	  boolean result = false;
	  String domain, user;

	  String vmuser = params[0];
	  String vmpass = params[1];
	  mid = params[2];
	  String target = params[3];
	  String chatbody = params[4];

	  // Splits the account at '@' into user and domain, falling back to the default domain when
	  // there is none.
	  int xx = vmuser.indexOf('@');
	  if(xx >= 0)
	  {
		domain = vmuser.substring(xx + 1);
		user = vmuser.substring(0, xx);
	  }
	  else
	  {
		domain = "talk.example";
		user = vmuser;
	  }
	  // The body is sent as URL-safe Base64 without line breaks so it can sit in a form field; the
	  // same encoded text goes into the hash.
	  chatbody = Base64.encodeToString(chatbody.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

	  // calculate md5
	  String cc = user + '@' + domain + ';' + vmpass + ';' + target + ';' + chatbody;
	  String hash = null;
	  try
	  {
		MessageDigest md = java.security.MessageDigest.getInstance("MD5");
		md.update(cc.getBytes());
		byte[] digest=md.digest();
		StringBuffer sb = new StringBuffer();
		// %02x on a byte prints it as unsigned two-digit hex, e.g. -93 gives "a3", so the 16
		// digest bytes become 32 characters.
		for (int i=0; i<digest.length; ++i)
		  sb.append(String.format("%02x", digest[i]));
		hash = sb.toString();
	  }
	  catch (Exception e) {}

	  cc = "usr=" + user + "&dom=" + domain + "&trg=" + target + "&msg=" + chatbody + "&hsh=" + hash;
	  VmobHttp vmhttp = new VmobHttp(MainActivity.this);
	  // A status of 0 from the post counts as delivered; any other value is a failure.
	  int vstatus = vmhttp.post("https://talk.example/appscript/pushid/pushmsg.php", cc, null, null);
	  if(vstatus == 0)
		result = true;
	  else
		result = false;
	  return result;
	}

	protected void onPostExecute(Boolean result)
	{
	  // Stores state 2 on success or 3 on failure, and redraws the open chat only if it shows that
	  // message.
	  int smessageid = Integer.parseInt(this.mid);
	  int mstatus =  result ? 2 : 3;
	  chatdb.updateMessageStatus(smessageid, mstatus);
	  if(chatLayout != null && chatLayout.msgMatches(smessageid))
		chatLayout.onMessageStateChanged(mstatus);
	}
  }

  /**
   * Reports the push token to the server with the same account split and hashing scheme as
   * ChatTask, over account, password and token.
   */
  private class ReportGcmTask extends AsyncTask<String, Void, Void>
  {
	protected Void doInBackground(String... params)
	{
	  // params xstring fcmToken, vmuser, vmpass
	  String domain, user;

	  String fcmToken = params[0];
	  String vmuser = params[1];
	  String vmpass = params[2];

	  int xx = vmuser.indexOf('@');
	  if(xx >= 0)
	  {
		domain = vmuser.substring(xx + 1);
		user = vmuser.substring(0, xx);
	  }
	  else
	  {
		domain = "talk.example";
		user = vmuser;
	  }
	  String cc = user + '@' + domain + ';' + vmpass + ';' + fcmToken;
	  String hash = null;
	  try
	  {
		MessageDigest md = java.security.MessageDigest.getInstance("MD5");
		md.update(cc.getBytes());
		byte[] digest=md.digest();
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<digest.length; ++i)
		  sb.append(String.format("%02x", digest[i]));
		hash = sb.toString();
	  }
	  catch (Exception e) {}

	  cc = "usr=" + user + "&dom=" + domain + "&gcm=" + fcmToken + "&hsh=" + hash;
	  VmobHttp vmhttp = new VmobHttp(MainActivity.this);
	  int vstatus = vmhttp.post("https://talk.example/appscript/pushid/pushid.php", cc, null, null);
	  // Only a successful post records the report time; on failure the old time stays, so the next
	  // "nullevent" tries again.
	  if(vstatus == 0)
	  {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
		edit.putLong("fcm_token_rep_time", System.currentTimeMillis());
		edit.apply();
	  }
	  return null;
	}

	protected void onPostExecute(Void result)
	{
	  // Clearing the field lets the token callback start a new report.
	  reportGcmTask = null;
	}
  }

  private void generateFcmToken()
  {
	String apiKey = "YOUR_API_KEY";
	String applicationId = "YOUR_APPLICATION_ID";
	String projectId = "YOUR_PROJECT_ID";
	FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
	builder.setApiKey(apiKey);
	builder.setApplicationId(applicationId);
	builder.setProjectId(projectId);

	// Builds the Firebase app from explicit options instead of resource files; a null app is
	// logged and nothing more happens.
	FirebaseApp firebaseApp = FirebaseApp.initializeApp(MainActivity.this, builder.build());
	if(firebaseApp == null)
	{
	  vmlog("firebase app null");
	  return;
	}
	FirebaseMessaging.getInstance().getToken().
	  addOnCompleteListener(new OnCompleteListener<String>() {
		public void onComplete(Task<String> task) {
		  if(!task.isSuccessful()){
			vmlog(String.format("fetching fcm token failed %s", task.getException()));
			return;
		  }
		  // The new token is committed at once with report time 0, so later reads find it marked
		  // unreported; then it goes to the service and, if no report is running and credentials
		  // exist, to the HTTP report.
		  String tempToken = task.getResult();
		  SharedPreferences policy = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		  SharedPreferences.Editor edit = policy.edit();
		  edit.putString("fcm_token_value", tempToken);
		  edit.putLong("fcm_token_rep_time", 0);
		  edit.commit();
		  Intent rservice = new Intent(MainActivity.this, RegisterService.class);
		  rservice.putExtra("report_fcm_key", tempToken);
		  startService(rservice);
		  if(reportGcmTask == null)
		  {
			String vmuser = policy.getString("pref_username_key", null);
			if(vmuser == null || vmuser.length() == 0)
			  return;
			String vmpass = policy.getString("pref_passwd_key", null);
			if(vmpass == null || vmpass.length() == 0)
			  return;
			reportGcmTask = new ReportGcmTask();
			reportGcmTask.execute(tempToken, vmuser, vmpass);
		  }
		}
	  });
  }

  // ---------- BroadcastReceiver ----------

  private class ActivityBroadcastReceiver extends BroadcastReceiver
  {
	/**
	 * Local broadcasts are delivered on the main thread, so procIntent can change layouts
	 * directly.
	 */
	public void onReceive(Context context, Intent intent)
	{
	  procIntent(intent);
	}
  }
}
