/*
 * Runs as a foreground service that turns push, token-report and outgoing-call requests into a SIP
 * connection and the agents that use it. A request arrives through onStartCommand or a local
 * ACTION_ATOS broadcast, is checked by procIntent and kept as activeIntent. onNetworkUp then takes
 * a wake lock and starts connectTimer, whose timeout opens the SipSocket, and onSocketOpen leads
 * to onConnected, which builds the SipProvider and the call, chat or register agent that
 * activeIntent asks for. Agent callbacks come back through updateScreen, RegisterState and the
 * chat methods, which broadcast ACTION_STOA events to a bound activity, start the activity or show
 * notifications. shutdown(false) drops the connection but keeps the call agent for a reconnect,
 * while shutdown(true) ends everything.
 */
package eu.obdenex.talk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.obdenex.talk.provider.SipProvider;

import java.nio.charset.StandardCharsets;

/**
 * The service itself is handed to SipSocket, the agents and vmTimer when they are built, and
 * implements their listener interfaces so their callbacks land here.
 */
public class RegisterService extends Service implements SipSocketListener, RegisterListener, UserAgentListener, ChatListener, vmTimerListener, View.OnClickListener {
    // notifications
    private VmobNotification mainNotif;
    /**
     * Shown from updateScreen when a call ends as missed, with the contact name or number as
     * message.
     */
    private VmobNotification missNotif;
    /**
     * Shown for an incoming chat message only when no activity is bound; its title is the peer.
     */
    private VmobNotification msgNotif;

    // networks
    private ConnectivityManager connManager;
    /**
     * Network the current connection was started on; null while the network is down, which also
     * makes a pending connectTimer timeout do nothing.
     */
    private NetworkInfo netInfo;

    // user
    private UserInfo userInfo;
    /**
     * Built from UserInfo index 0 only when it is valid; null means no usable account, and
     * procIntent then drops requests until a reload succeeds.
     */
    private UserAgentProfile userProfile;
    private VmobHistory calldb;
    private ChatStorage chatdb;

    // sip
    private SipSocket sipSock;
    /**
     * Built in onConnected on top of sipSock and passed to the agents; halted and set to null by
     * both kinds of shutdown.
     */
    private SipProvider sipProv;
    /**
     * Only built for push and report requests, never for a plain outgoing call.
     */
    private RegisterAgent regAgent;
    /**
     * The call agent; it survives shutdown(false) with its provider detached so a call can go on
     * after a reconnect, and only shutdown(true) drops it.
     */
    private UserAgent userAgent;
    private ChatAgent chatAgent;

    // android
    PowerManager.WakeLock cpuLocker = null;
    private vmTimer connectTimer;
    /**
     * Set only when a request finds a connected network; onConnected reads it to choose which
     * agents to start, and only shutdown(true) clears it, so a partial shutdown keeps it for the
     * reconnect.
     */
    private Intent activeIntent;  // call or push or report
    /**
     * True between onBind or onRebind and onUnbind; decides whether events are broadcast or turned
     * into notifications or an activity launch.
     */
    private boolean activityBound; // bound
    /**
     * Filled by updateActivityScreen when it has to launch MainActivity, and delivered once by the
     * next onBind or onRebind.
     */
    private Intent wakeIntent; // while bind, wake intent pending
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private Intent nullIntent; // for report state
    /**
     * ACTION_STOA carries events to the activity, ACTION_ATOS brings requests back into
     * procIntent; both travel over the local broadcast manager.
     */
    public static final String ACTION_STOA = "action_service_to_activity_broadcast";
    public static final String ACTION_ATOS = "action_activity_to_service_broadcast";
    public static final String CALLEVENT = "callevent";
    public static final String CALLINT = "callint";
    public static final String CALLSTR1 = "callstr1";
    public static final String CALLSTR2 = "callstr2";
    public static final String PUSHEVENT = "pushevent";
    public static final String REPORT_FCM = "report_fcm_key";
    public static final String CHATEVENT = "chatevent";
    public static final String NULLEVENT = "nullevent";
    public static final String REPORT = "report";
    /**
     * Event codes sent under CALLEVENT in both directions; procIntent acts only on CALLEV_OUT and
     * the two accept codes, while updateScreen gives CALLEV_IN, CALLEV_END1, CALLEV_VIDEO,
     * CALLEV_ACTIVE and CALLEV_POP1 special handling.
     */
    public static final int CALLEV_IN = 1;
    public static final int CALLEV_MISS = 11;
    public static final int CALLEV_OUT = 3;
    public static final int CALLEV_RING = 4;
    public static final int CALLEV_PROGRESS = 5;
    public static final int CALLEV_ACTIVE = 6;

    public static final int CALLEV_VIDEO = 9;
    public static final int CALLEV_ACCEPT_AUDIO = 21;
    public static final int CALLEV_ACCEPT_VIDEO = 22;
    public static final int CALLEV_END1 = 90;
    public static final int CALLEV_POP1 = 99;
    // call active status parameters
    public static final String CALL_TICKS = "call_ticks";
    public static final String CALL_MUTED = "call_muted";
    public static final String CALL_HELD = "call_held";
    public static final String VIDEO_WIDTH = "video_width";
    public static final String VIDEO_HEIGHT = "video_height";
    private LinearLayout testView;


    @Override
    public void onCreate() {
        // Decoded once and shared as the large icon of all three notifications.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        this.mainNotif = new VmobNotification(this);
        this.mainNotif.setID(101);
        this.mainNotif.setTitle("VMobile Talk");
        this.mainNotif.setIconSmall(R.drawable.logo_blue);
        this.mainNotif.setIconBig(bitmap);
        this.mainNotif.setTarget(MainActivity.class);
        this.mainNotif.setSound(false);
        // Promotes the service with the main notification, ID 101; the missed-call (102) and
        // message (103) notifications use their own IDs so none replaces another.
        startForeground(this.mainNotif.getID(), this.mainNotif.getNotif());
        // missed notif
        this.missNotif = new VmobNotification(this);
        this.missNotif.setID(102);
        this.missNotif.setTitle("VMobile Talk");
        this.missNotif.setIconSmall(R.drawable.logo_miss);
        this.missNotif.setIconBig(bitmap);
        this.missNotif.setVibrate(true);
        this.missNotif.setSound(true);
        this.missNotif.setLights(true);
        this.missNotif.setAutoCancel(true);
        this.missNotif.setTarget(MainActivity.class);
        // message notif
        this.msgNotif = new VmobNotification(this);
        this.msgNotif.setID(103);
        this.msgNotif.setTitle("VMobile Talk");
        this.msgNotif.setIconSmall(R.drawable.logo_blue);
        this.msgNotif.setIconBig(bitmap);
        this.msgNotif.setVibrate(true);
        this.msgNotif.setSound(true);
        this.msgNotif.setLights(true);
        this.msgNotif.setAutoCancel(true);
        this.msgNotif.setTarget(MainActivity.class);
        this.calldb = new VmobHistory(this);
        this.chatdb = new ChatStorage(this);
        // net
        this.connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The ACTION_ATOS receiver is registered at creation, while the network receiver is only
        // added once a call becomes active.
        this.registerBroadcastReceiver();
        this.connectTimer = new vmTimer(this);
        // User
        this.userInfo = new UserInfo(this);
        // With no valid account yet, userProfile stays null and procIntent retries the load on
        // each request.
        if (this.userInfo.isValid(0)) {
            this.userProfile = new UserAgentProfile(this.userInfo, 0);
        }
        // Sent on bind when nothing is pending, so a binding activity always receives one
        // broadcast.
        this.nullIntent = new Intent(ACTION_STOA);
        this.nullIntent.putExtra(NULLEVENT, true);

    }

    @Override
    public void onDestroy() {
        // Both receivers are removed before the full shutdown; the second
        // unregisterNetworkReceiver inside shutdown(true) does nothing thanks to its null check.
        this.unregisterBroadcastReceiver();
        this.unregisterNetworkReceiver();
        this.shutdown(true);
        // true also removes the main notification.
        stopForeground(true);
        vmlog("service destroyed");
    }

    /**
     * synchronized because it is reached from socket, register and network-receiver callbacks as
     * well as from onDestroy and updateScreen.
     */
    synchronized private void shutdown(boolean all) {
        vmlog(String.format("service shutdown %s", all ? "full" : "part"));
        if (this.userAgent != null) {
            if (all) {
                this.userAgent.halt();
                this.userAgent = null;
            } else {
                // A partial shutdown detaches the provider but keeps the agent, so onConnected can
                // hand it the new provider once the network returns.
                this.userAgent.setProvider(null);
            }
        }
        // Agents are halted before the provider and socket they were built on are released.
        if (this.regAgent != null) {
            this.regAgent.halt();
            this.regAgent = null;
        }
        if (this.chatAgent != null) {
            this.chatAgent.halt();
            this.chatAgent = null;
        }
        if (this.sipProv != null) {
            this.sipProv.halt();
            this.sipProv = null;
        }
        if (this.sipSock != null) {
            this.sipSock.close();
            this.sipSock = null;
        }
        // Only a full shutdown stops the timer, releases the wake lock, drops the network receiver
        // and forgets activeIntent; a partial one leaves them so a reconnect knows what to resume.
        if (all) {
            if (this.connectTimer != null) {
                this.connectTimer.stop();
            }
            this.unlock_cpu();
            this.unregisterNetworkReceiver();
            this.activeIntent = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system recreated the service after killing it, which
        // START_STICKY asks for; there is no request to process then.
        if (intent == null) {
            vmlog("service re-started");
        } else {
            this.procIntent(intent);
        }
        return START_STICKY;
    }

    /**
     * Handles one request; the extras are tested in the order PUSHEVENT, REPORT_FCM, pref_changed,
     * CALLEVENT, CHATEVENT and only the first match runs. Requests needing a connection only
     * record activeIntent and call onNetworkUp; the agents are created later in onConnected.
     */
    public void procIntent(Intent intent) {
        // A missing profile is reloaded from storage first; if it is still invalid the request is
        // dropped.
        if (this.userProfile == null) {
            this.userInfo = new UserInfo(this);
            if (!this.userInfo.isValid(0)) {
                vmlog("service user profile invalid");
                return;
            }
            this.userProfile = new UserAgentProfile(this.userInfo, 0);
        }
        if (intent.hasExtra(PUSHEVENT)) {
            // start/wake up by push
            vmlog("service recv push");
            // A push never replaces the request the current connection serves.
            if (this.activeIntent != null) {
                vmlog("service has active intent, skip intent");
                return;
            }
            // Push and report intents need a connected network right now. If it is down, the
            // intent is dropped, not kept for later. Otherwise it becomes activeIntent; a report
            // replaces any earlier one.
            NetworkInfo net = this.connManager.getActiveNetworkInfo();
            if (net == null || !net.isConnected()) { // no or not ready
                vmlog("service network off");
            } else {
                this.activeIntent = intent;
                this.onNetworkUp(net);
            }
            return;
        }
        if (intent.hasExtra(REPORT_FCM)) {
            vmlog("service recv report fcm");
            if (this.activeIntent != null) {
                vmlog("service has active intent, skip intent");
            }
            NetworkInfo net = this.connManager.getActiveNetworkInfo();
            if (net == null || !net.isConnected()) { // no or not ready
                vmlog("service network off");
            } else {
                this.activeIntent = intent;
                this.onNetworkUp(net);
            }
            return;
        }
        // Reloads the profile, or sets it to null when invalid so the next request retries the
        // load; agents already running keep the profile object they were built with.
        if (intent.hasExtra("pref_changed")) {
            // pref changed
            vmlog("service recv pref changed");
            this.userInfo = new UserInfo(this);
            if (this.userInfo.isValid(0)) {
                this.userProfile = new UserAgentProfile(this.userInfo, 0);
            } else {
                this.userProfile = null;
            }
            return;
        }
        if (intent.hasExtra(CALLEVENT)) {
            // -1 when the extra is missing or not an int; it matches no case and is ignored.
            int callevent = intent.getIntExtra(CALLEVENT, -1);
            switch (callevent) {
                case CALLEV_OUT: // out
                    String number = intent.getStringExtra(CALLSTR1);
                    if (number == null) {
                        vmlog("service call out, but target null");
                    } else if (this.userAgent != null) {
                        vmlog("service call out, but agent active");
                    } else {
                        // Unlike a push, an outgoing call replaces an earlier activeIntent; this
                        // check only logs.
                        if (this.activeIntent != null) {
                            vmlog("service has active intent, skip intent");
                        }
                        NetworkInfo net = this.connManager.getActiveNetworkInfo();
                        if (net == null || !net.isConnected()) { // no or not ready
                            vmlog("service call out, but network down");
                        } else {
                            this.activeIntent = intent;
                            this.onNetworkUp(net);
                        }
                    }
                    break;
                // Accepting works only while a call agent exists; true is passed for the video
                // accept, false for audio.
                case CALLEV_ACCEPT_VIDEO:
                    if (this.userAgent != null) {
                        this.userAgent.accept(true);
                    }
                    break;
                case CALLEV_ACCEPT_AUDIO:
                    if (this.userAgent != null) {
                        this.userAgent.accept(false);
                    }
                    break;
            }
            return;
        }
        // The text goes through onChatMessage, the same path as a received message, so it is
        // Base64-decoded, stored and then broadcast or shown as a notification.
        if (intent.hasExtra(CHATEVENT)) {
            String peer = intent.getStringExtra(CHATEVENT);
            String text = intent.getStringExtra(CALLSTR1);
            this.onChatMessage(peer, text);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Marks the activity as bound and delivers either the pending wake event or nullIntent, so
        // each bind yields exactly one broadcast.
        this.activityBound = true;
        if (this.wakeIntent != null) {
            this.localBroadcastManager.sendBroadcast(this.wakeIntent);
            this.wakeIntent = null;
        } else {
            this.localBroadcastManager.sendBroadcast(this.nullIntent);
        }
        return new RegisterBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        this.activityBound = true;
        if (this.wakeIntent != null) {
            this.localBroadcastManager.sendBroadcast(this.wakeIntent);
            this.wakeIntent = null;
        } else {
            this.localBroadcastManager.sendBroadcast(this.nullIntent);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        this.activityBound = false;
        // Returning true makes the system call onRebind on the next bind.
        return true;
    }

    /**
     * Gives an in-process client direct access to this service instance for the control methods at
     * the end of the class.
     */
    public class RegisterBinder extends Binder {
        RegisterService getService() { return RegisterService.this; }
    }

    @Override
    public void onClick(View v) {
        vmlog("service on click");
        // When the testView overlay is shown, it is removed from the window manager and any call
        // agent rejects the call.
        if (this.testView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(this.testView);
            this.testView = null;
            vmlog("service test view removed");
            if (this.userAgent != null) {
                this.userAgent.reject(false);
            }
        }
        int id = v.getId();
        switch(id) {
            default:
                break;
        }
    }

    /**
     * Sends a plain status text under REPORT; it is broadcast whether or not an activity is bound.
     */
    private void notifyActivity(String report) {
        Intent intent = new Intent(ACTION_STOA);
        intent.putExtra(REPORT, report);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * null when no call agent exists.
     */
    public UserAgentStatus getAgentStatus() {
        return this.userAgent != null ? this.userAgent.getStatus() : null;
    }

    /**
     * Builds the ACTION_STOA event, leaving out CALLINT when it is 0 and each string when null. A
     * bound activity gets it at once; otherwise, only with force, it is parked in wakeIntent and
     * MainActivity is started so onBind or onRebind delivers it. Unbound and without force, the
     * event is not sent.
     */
    public void updateActivityScreen(boolean force, int stateID, int callint, String callstr1, String callstr2) {
        Intent intent = new Intent(ACTION_STOA);
        intent.putExtra(CALLEVENT, stateID);
        if (callint != 0) {
            intent.putExtra(CALLINT, callint);
        }
        if (callstr1 != null) {
            intent.putExtra(CALLSTR1, callstr1);
        }
        if (callstr2 != null) {
            intent.putExtra(CALLSTR2, callstr2);
        }
        if (this.activityBound) {
            vmlog("service update activity bcast");
            this.localBroadcastManager.sendBroadcast(intent);
        } else if (force) {
            vmlog("service update activity wake");
            this.wakeIntent = intent;
            Intent intentwk = new Intent(this, MainActivity.class);
            // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses
            // an instance already on top.
            intentwk.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentwk);
        }
    }

    @Override
    public void updateScreen(int stateID, int callint, String callstr1, String callstr2) {
        vmlog(String.format("service update screen %d", stateID));
        // An incoming call deregisters the account first, then forces the activity on screen.
        if (stateID == CALLEV_IN) { // precalling -> display ui
            // wake up... stop register
            if (this.regAgent != null && this.regAgent.isRegistered()) {
                this.regAgent.deregister();
            }
            this.updateActivityScreen(true, stateID, callint, callstr1, callstr2);
            this.wakeIntent = null;
            return;
        }
        // A non-zero callint marks the call as missed: the log entry is written with missed set,
        // and the notification shows the contact name when the number has a contact id above 0,
        // otherwise the raw number.
        if (stateID == CALLEV_END1) { // call ends
            VmobCallLog call = this.userAgent.getCallLog();
            if (call != null) {
                call.missed = callint != 0;
                this.calldb.writeLog(call);
            }
            if (callint != 0) {
                this.missNotif.setTitle("Missed Calls");
                long id = VmobContacts.getIdByNumber(this, callstr1);
                if (id > 0) {
                    this.missNotif.setMessage(VmobContacts.getName(this, id));
                } else {
                    this.missNotif.setMessage(callstr1);
                }
                this.missNotif.show();
            }
            this.updateActivityScreen(true, stateID, callint, callstr1, callstr2);
            return;
        }
        if (stateID == CALLEV_VIDEO) {
            // callint is passed only when no activity is bound; for a bound activity 0 is passed,
            // so the broadcast carries no CALLINT.
            this.updateActivityScreen(true, stateID, this.activityBound ? 0 : callint, callstr1, callstr2);
            return;
        }
        // other events just for active activity
        if (this.activityBound) {
            Intent intent = new Intent(ACTION_STOA);
            intent.putExtra(CALLEVENT, stateID);
            if (callint != 0) {
                intent.putExtra(CALLINT, callint);
            }
            if (callstr1 != null) {
                intent.putExtra(CALLSTR1, callstr1);
            }
            if (callstr2 != null) {
                intent.putExtra(CALLSTR2, callstr2);
            }
            // Only with a bound activity, CALLEV_ACTIVE starts watching the network so a drop or
            // switch during the call leads to a reconnect; the broadcast also carries elapsed
            // seconds, e.g. a timestamp 65000 ms ago gives CALL_TICKS 65, plus the mute flag and a
            // held flag true when audioMode is SdpMedia.INACTIVE.
            if (stateID == CALLEV_ACTIVE) {
                this.registerNetworkReceiver();
                VmobCallLog call = this.userAgent.getCallLog();
                if (call != null) {
                    intent.putExtra(CALL_TICKS, (int)((System.currentTimeMillis() - call.timestamp) / 1000));
                }
                intent.putExtra(CALL_MUTED, this.userAgent.muted());
                intent.putExtra(CALL_HELD, this.userAgent.audioMode == SdpMedia.INACTIVE);
            }
            this.localBroadcastManager.sendBroadcast(intent);
        }
        // CALLEV_POP1 ends the service's work with a full shutdown, bound or not.
        if (stateID == CALLEV_POP1) {
            vmlog("service call finished, shutdown");
            this.shutdown(true);
        }
    }

    @Override
    public void onSocketOpen(SipSocket sock, String err) {
        // Callbacks from a socket other than the current sipSock, such as one left after shutdown
        // nulled or replaced it, only close that socket.
        if (sock != this.sipSock) {
            vmlog("socket open callback, but s != sipsock");
            sock.close(); // kill it only
            return;
        }
        // A non-null err means the socket could not be opened.
        if (err != null) {
            this.onConnectingError(err);
        } else {
            this.onConnected();
        }
    }

    @Override
    public void onSocketData(SipSocket sock, byte[] data, int off, int cnt, String dip, int dport) {
        // ignored
    }

    @Override
    public void onSocketError(SipSocket sock, String err) {
        if (sock != this.sipSock) {
            vmlog("socket error callback, but s != sipsock");
            sock.close(); // kill it only
            return;
        }
        this.onConnectionDown(err);
    }

    @Override
    public void RegisterState(int st, String rs) {
        // st 200 means registered, 0 means the registration expired, and any other value is a
        // failure code shown with its reason text.
        if (st == 200) {
            this.notifyActivity("registered");
            // For a token-report request the report time is stored under fcm_token_rep_time and
            // the job ends, either by deregistering, whose UnregisterState then shuts down, or by
            // a full shutdown right away.
            if (this.activeIntent != null && this.activeIntent.hasExtra(REPORT_FCM)) {
                vmlog("service fcm reported");
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("fcm_token_rep_time", System.currentTimeMillis());
                editor.apply();
                // report success ->
                if (this.regAgent != null && this.regAgent.isRegistered()) {
                    this.regAgent.deregister();
                } else {
                    this.shutdown(true);
                }
            }
        } else {
            // register expire
            if (st == 0) {
                this.notifyActivity("registration expired");
            } else {
                this.notifyActivity(String.format("registration failed %d %s", st, rs));
            }
            // active -> later
            // not active -> shutdown
            if (this.userAgent == null || this.userAgent.State == UserAgent.IDLE) {
                vmlog("register finished, not in call, shutdown");
                this.shutdown(true);
            } else { // in call
                vmlog("register finished, but in call");
                // when return home, will call shutdown in CALLEV_POP1
            }
        }
    }

    @Override
    public void UnregisterState(int st) {
        vmlog("unregister finished");
        // Only report requests end here; a deregister for other reasons, such as an incoming call,
        // leaves the service running.
        if (this.activeIntent != null && this.activeIntent.hasExtra(REPORT_FCM)) {
            this.shutdown(true);
        }
    }

    public void onChatMessage(String peer, String text) {
        // The text is expected as URL-safe Base64 of UTF-8; if decoding throws, the text is kept
        // as received and stored anyway.
        try {
            byte[] message = Base64.decode(text, Base64.URL_SAFE);
            text = new String(message, StandardCharsets.UTF_8);
        } catch (Exception e) {
            vmlog(String.format("service message decode %s", e.toString()));
        }
        // The stored message id becomes the CHATEVENT value, so the activity and onChatState refer
        // to messages by it.
        int chatid = this.chatdb.saveTextMessage(peer, null, text);
        if (this.activityBound) {
            Intent intent = new Intent(ACTION_STOA, null, this, MainActivity.class);
            intent.putExtra(CHATEVENT, chatid);
            intent.putExtra(CALLINT, 1);
            intent.putExtra(CALLSTR1, peer);
            intent.putExtra(CALLSTR2, text);
            this.localBroadcastManager.sendBroadcast(intent);
        } else {
            this.msgNotif.setTitle(peer);
            this.msgNotif.setMessage(text);
            this.msgNotif.show();
        }
    }

    /** Stores the sent message's new status, 2 delivered or 3 not delivered, and tells the activity. */
    public void onChatState(int chatid, int code, String reason) {
        // Any code from 200 to 299 counts as delivered: 200 or 202 gives 2, while 199, 404 or 408
        // give 3.
        int status = (code >= 200 && code < 300) ? 2 : 3;
        this.chatdb.updateMessageStatus(chatid, status);
        Intent intent = new Intent(ACTION_STOA);
        intent.putExtra(CHATEVENT, chatid);
        intent.putExtra(CALLSTR1, String.valueOf(status));
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private static void vmlog(String msg) { VMLog.log(msg); }

    /**
     * Takes one partial wake lock without a timeout, keeping the CPU running while connecting;
     * repeated calls reuse it, and a failure leaves cpuLocker null.
     */
    private void lock_cpu() {
        if (this.cpuLocker == null) {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                this.cpuLocker = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vmobile_talk:cpu_lock");
                this.cpuLocker.acquire();
                vmlog("service cpu locked");
            } catch (Exception e) {
                vmlog(String.format("service cpu lock %s", e.toString()));
                this.cpuLocker = null;
            }
        }
    }

    /**
     * Released only through shutdown(true); cpuLocker is cleared even if release throws, so the
     * next lock_cpu starts fresh.
     */
    private void unlock_cpu() {
        if (this.cpuLocker != null) {
            try {
                this.cpuLocker.release();
                vmlog("service cpu unlocked");
            } catch (Exception e) {
                vmlog(String.format("service cpu unlock %s", e.toString()));
            }
            this.cpuLocker = null;
        }
    }

    // split proxy into host and port, then open the sip socket
    private void connect() {
        vmlog("connecting...");
        this.notifyActivity("connecting...");

        String host;
        int port, poff;
        String ddnsURI = this.userProfile.proxy;
        // Only the first colon splits host and port: "pbx:5080" gives pbx and 5080, "pbx:x" falls
        // back to 5060, and a colon at index 0 leaves the whole string as host with port 5060.
        poff = ddnsURI.indexOf(':');
        if (poff > 0) {
            port = 5060;
            try {
                port = Integer.parseInt(ddnsURI.substring(poff+1));
            } catch (Exception ignored) {
            }
            host = ddnsURI.substring(0, poff);
        } else {
            host = ddnsURI;
            port = 5060; // default
        }
        // The outcome of opening the socket arrives via onSocketOpen, not here.
        this.sipSock = new SipSocket(this,this,host, port, this.userProfile.proto);
        this.sipSock.start();
    }

    /**
     * A failed open ends everything with a full shutdown, unlike a drop of an open connection.
     */
    private void onConnectingError(String err) {
        vmlog(String.format("connecting err %s", err));
        this.notifyActivity("connecting failed");
        this.shutdown(true);
    }

    private void onConnected() {
        // Without a request there is nothing to start, so the new connection is dropped.
        if (this.activeIntent == null) {
            vmlog("service connected, but miss intent");
            this.shutdown(true);
            return;
        }
        vmlog("service connected");
        // netInfo is the network recorded by onNetworkUp before the timer fired.
        this.sipProv = new SipProvider(this.sipSock, this.userProfile, this.netInfo);
        // check ua
        if (this.userAgent != null) {
            // existing agent keeps running on the new provider
            this.userAgent.setProvider(this.sipProv);
            return;
        }
        // A call-out request builds the call agent and dials at once; no register or chat agent is
        // started for it.
        if (this.activeIntent.hasExtra(CALLEVENT)) { // ON_CALL
            int ev = this.activeIntent.getIntExtra(CALLEVENT, -1);
            if (ev == CALLEV_OUT) {
                String number = this.activeIntent.getStringExtra(CALLSTR1);
                if (number != null) {
                    this.userAgent = new UserAgent(this, this, this.sipProv, this.userProfile);
                    this.userAgent.call(number, null);
                }
            }
            return;
        }
        // A push starts the full set: a listening call agent, the chat agent and registration,
        // with gcmid cleared from the profile before the RegisterAgent is built from it.
        if (this.activeIntent.hasExtra(PUSHEVENT)) { // ON_PUSH
            this.userAgent = new UserAgent(this, this, this.sipProv, this.userProfile);
            this.userAgent.listen();
            this.chatAgent = new ChatAgent(this, this.sipProv, this.userProfile);
            this.chatAgent.start();
            this.userProfile.gcmid = null;
            this.regAgent = new RegisterAgent(this, this.sipProv, this.userProfile);
            this.regAgent.start();
            return;
        }
        if (this.activeIntent.hasExtra(REPORT_FCM)) { // ON_REPORT
            // The profile is reloaded so registration uses the settings stored now; only a
            // RegisterAgent is started, and RegisterState or UnregisterState end the job.
            this.userInfo = new UserInfo(this);
            if (!this.userInfo.isValid(0)) {
                vmlog("service user profile invalid");
                this.shutdown(true);
                return;
            }
            this.userProfile = new UserAgentProfile(this.userInfo, 0);
            this.regAgent = new RegisterAgent(this, this.sipProv, this.userProfile);
            this.regAgent.start();
        }
    }

    private void onConnectionDown(String note) {
        vmlog(String.format("connection down %s", note));
        this.notifyActivity("disconnected");
        this.shutdown(false);
    }

    /**
     * Keeps the CPU awake, records the network and arms connectTimer with 10 rather than
     * connecting at once; onTimeout does the connect.
     */
    private void onNetworkUp(NetworkInfo net) {
        this.lock_cpu();
        this.netInfo = net;
        vmlog(String.format("network up %s", net.getTypeName()));
        this.notifyActivity(String.format("connected to %s", net.getTypeName()));
        this.connectTimer.start(10); // wait
    }

    /**
     * Clearing netInfo also makes a pending connectTimer timeout skip the connect; the call agent
     * stays for the reconnect.
     */
    private void onNetworkDown() {
        this.netInfo = null;
        vmlog("network down");
        this.notifyActivity("network down");
        this.shutdown(false);
    }

    /**
     * Non-null only while registered; added on CALLEV_ACTIVE and removed by shutdown(true) or
     * onDestroy.
     */
    BroadcastReceiver netStateReceiver;


    private void registerNetworkReceiver() {
        if (this.netStateReceiver != null) {
            return;
        }
        this.netStateReceiver = new BroadcastReceiver() {
            @Override
            @SuppressWarnings("deprecation")
            public void onReceive(Context context, Intent intent) {
                if (userProfile == null) {
                    return;
                }
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    NetworkInfo net = connManager.getActiveNetworkInfo();
                    // A network that exists but is not connected, or with wifiOnly any non-Wi-Fi
                    // network, counts as no network.
                    if (net != null && !net.isConnected()) {
                        net = null;
                    }
                    if (net != null &&  userProfile.wifiOnly && net.getType() != ConnectivityManager.TYPE_WIFI) {
                        net = null;
                    }
                    // Down fires only if a network was in use, up only if none was, and a change
                    // of network type, e.g. Wi-Fi to mobile, runs down then up so the partial
                    // shutdown comes before reconnecting on the new network.
                    if (net == null) {
                        if (netInfo != null) {
                            onNetworkDown();
                        }
                    } else if (netInfo == null) {
                        onNetworkUp(net);
                    } else if (netInfo.getType() != net.getType()) {
                        onNetworkDown();
                        onNetworkUp(net);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the context because connectivity changes are system broadcasts, unlike
        // ACTION_ATOS on the local manager.
        registerReceiver(this.netStateReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        if (this.netStateReceiver != null) {
            unregisterReceiver(this.netStateReceiver);
            this.netStateReceiver = null;
        }
    }

    private void registerBroadcastReceiver() {
        if (this.broadcastReceiver != null) {
            return;
        }
        this.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Requests from the activity take the same path as those from onStartCommand.
                procIntent(intent);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_ATOS);
        this.localBroadcastManager.registerReceiver(this.broadcastReceiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        if (this.broadcastReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.broadcastReceiver);
            this.broadcastReceiver = null;
        }
    }

    @Override
    public void onTimeout(vmTimer timer) {
        if (timer == this.connectTimer) {
            // Connects only if the network is still up when the timer fires.
            if (this.netInfo != null) {
                this.connect();
            }
        }
    }

    // from ui to service to ua

    public void setSpeaker(boolean on) {
        // Like each control method below, this forwards a UI action to the call agent and does
        // nothing when no call agent exists.
        if (this.userAgent != null) {
            this.userAgent.setSpeaker(on);
        }
    }

    public void callMute(boolean mute) {
        if (this.userAgent != null) {
            this.userAgent.mute(mute);
        }
    }

    public void callHold(boolean hold) {
        if (this.userAgent != null) {
            this.userAgent.userHold(hold);
        }
    }

    public void videoRequest(int level) {
        if (this.userAgent != null) {
            this.userAgent.videoRequest(level);
        }
    }

    public void switchCamera() {
        if (this.userAgent != null) {
            this.userAgent.switchCamera();
        }
    }

    public void callModifyingAccept(boolean accept) {
        if (this.userAgent != null) {
            // true accepts the other side's request to change the call, false rejects it.
            if (accept) {
                this.userAgent.CallModifyingAccept();
            } else {
                this.userAgent.CallModifyingReject();
            }
        }
    }

    public void videoSurface(SurfaceHolder holder, int width, int height) {
        if (this.userAgent != null) {
            this.userAgent.videoSurface(holder, width, height);
        }
    }

    public void previewSurface(SurfaceHolder holder, int width, int height, int rotation) {
        if (this.userAgent != null) {
            this.userAgent.previewSurface(holder, width, height, rotation);
        }
    }

    public void callHang() {
        if (this.userAgent != null) {
            // Hangs up through reject(false), the same call onClick makes.
            this.userAgent.reject(false);
        }
    }

    public void callDtmf(char ch) {
        if (this.userAgent != null) {
            this.userAgent.dtmf(ch);
        }
    }
}
