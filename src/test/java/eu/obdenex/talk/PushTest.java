/*
 * Drives the app through push messages and an external far-end program, then checks what the
 * screen, the call and chat databases, notifications and the server-side files show. setUp logs in
 * with the account from Host.stubAccount, and most tests call launch and then pushRegisters before
 * they start a far-end scenario, so that the scenario begins only after the app reports it has
 * registered. tearDown destroys the service made by Host.createService, so the next test starts
 * without it.
 */
package eu.obdenex.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Jobs 7, 8, 10 and 15: what starts from the push service, against the stand-ins (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    MainActivity a;
    /**
     * The account name from setUp; the token test looks for it in pushid.txt.
     */
    String user;

    @Before
    public void setUp() {
        String[] acc = Host.stubAccount();
        user = acc[0];
        Host.account(acc[0], acc[1]);
        shadowOf(Host.app()).grantPermissions(MainActivity.perms);
    }

    @After
    public void tearDown() {
        if (Host.service != null) Host.service.onDestroy();
        Host.service = null;
    }

    /** The push service hands a message with this data to the app. */
    static void push(String... data) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) m.put(data[i], data[i + 1]);
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(m));
        // Runs the service starts that the message handler asked for, which is how the push takes
        // effect in the app.
        Host.deliverStarts();
    }

    /** Launches the app with a reported token, so that only the push registers. */
    void launch() {
        // The token is marked as reported before the service and the activity exist, so only the
        // push can cause the registration.
        Host.tokenReported();
        Host.createService();
        a = Host.launch().get();
    }

    /** A push with other data than a chat registers the app. */
    void pushRegisters() {
        // A one-element array, because the anonymous receiver cannot assign to a local variable;
        // |= keeps it true once any "registered" report arrives.
        final boolean[] registered = new boolean[1];
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                registered[0] |= "registered".equals(i.getStringExtra("report"));
            }
        }, new IntentFilter(RegisterService.ACTION_STOA));
        // The receiver is registered before the push, so a report sent during the push is not
        // missed.
        push("wake", "1");
        assertTrue(Host.await(10000, () -> registered[0]));
    }

    Process farend(String scenario) throws Exception {
        return new ProcessBuilder("stubs/farend", scenario).inheritIO().start();
    }

    static boolean ends(Process p) throws Exception {
        // Only a run that exits within 60 s with code 0 counts; if waitFor times out, the && keeps
        // exitValue from being called on a process that is still running.
        return p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0;
    }

    boolean ringing() {
        // Both the caller's address and its display name have to appear before the call counts as
        // ringing.
        return Host.await(10000, () -> Host.screen(a).contains("farend") && Host.screen(a).contains("Far End"));
    }

    Notification notification(int id) {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the notification up by id in the shadow's record, and returns null when none was
        // posted.
        return shadowOf(nm).getNotification(id);
    }

    /** Job 15: the notification opens the app. */
    static void opensTheApp(Notification n) {
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void incomingCallAfterPushAnsweredWithAudio() throws Exception {
        launch();
        pushRegisters();
        Process call = farend("call-answered");
        assertTrue(ringing());
        // the phone is locked while it rings
        shadowOf((android.app.KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // Here the left handle is what answers: the test next waits for "Connected", then expects
        // one call group and no missed calls.
        a.onLeftHandleTriggered(1);
        assertTrue(Host.await(10000, () -> Host.screen(a).contains("Connected")));
        assertTrue(ends(call));
        assertTrue(Host.await(10000, () -> a.calldb.getGroupCount() == 1));
        assertEquals(0, a.calldb.getMissedCallsCount());
    }

    @Test
    public void secondPushWhileRegisteredIsSkipped() throws Exception {
        launch();
        pushRegisters();
        // Keeps the connection object found by reflection, so the check below can compare by
        // identity after the second push.
        Object sock = CallTest.field(Host.service, "sipSock");
        push("wake", "2");
        // the registered connection stays the one in use
        assertFalse(Host.await(3000, () -> {
            try {
                // A new object, or a failed read of the field, counts as a change; assertFalse
                // then requires that neither happens within 3 s.
                return CallTest.field(Host.service, "sipSock") != sock;
            } catch (Exception e) {
                return true;
            }
        }));
    }

    @Test
    public void incomingCallDeclined() throws Exception {
        launch();
        pushRegisters();
        Process call = farend("call-declined");
        assertTrue(ringing());
        // The right handle declines, and the far end must then exit cleanly with exactly one call
        // group logged.
        a.onRightHandleTriggered(1);
        assertTrue(ends(call));
        assertTrue(Host.await(10000, () -> a.calldb.getGroupCount() == 1));
    }

    @Test
    public void incomingCallCancelledByTheCallerIsMissed() throws Exception {
        launch();
        pushRegisters();
        Process call = farend("call-cancelled");
        assertTrue(ringing());
        assertTrue(Host.await(10000, () -> Host.screen(a).contains("Call Cancelled")));
        assertTrue(ends(call));
        // A cancelled call has to add exactly one missed call and post notification 102 before the
        // notification's intent is checked.
        assertTrue(Host.await(10000, () -> a.calldb.getMissedCallsCount() == 1 && notification(102) != null));
        opensTheApp(notification(102));
    }

    @Test
    public void incomingCallUnansweredIsMissed() throws Exception {
        launch();
        pushRegisters();
        // Uses the same far-end scenario as the declined test but touches no handle, so the call
        // ends unanswered.
        Process call = farend("call-declined");
        assertTrue(ringing());
        assertTrue(ends(call));
        assertTrue(Host.await(10000, () -> a.calldb.getMissedCallsCount() == 1 && notification(102) != null));
    }

    @Test
    public void pushTokenIsStoredAndReportedByRegisterAndHttps() {
        Host.createService();
        ActivityController<MainActivity> c = Host.launch();
        a = c.get();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        assertTrue(Host.await(10000, () -> p.getString("fcm_token_value", null) != null));
        String token = p.getString("fcm_token_value", null);
        // Each report is expected as a line of the form "<user> <token>\n" in pushid.txt.
        assertTrue(Host.await(10000, () -> Host.stubFile("pushid.txt").contains(user + " " + token + "\n")));
        String reg = ";gcm=" + token + " expires 30";
        assertTrue(Host.await(10000, () -> Host.stubFile("kamailio.log").contains(reg)));
        // The unregister is searched for only after the first REGISTER that carried the token.
        int at = Host.stubFile("kamailio.log").indexOf(reg);
        // then unregistered, by a REGISTER without the token
        assertTrue(Host.await(10000, () -> Host.stubFile("kamailio.log").substring(at).contains(" expires 0")));
        assertTrue(p.getLong("fcm_token_rep_time", 0) > 0);
        String log = Host.stubFile("kamailio.log");
        // The greedy (?s).* before the group makes the replace keep the last REGISTER line that
        // ends in " expires 0", and that line must not carry gcm=.
        assertTrue(log, !log.replaceAll("(?s).*(REGISTER[^\n]* expires 0).*", "$1").contains("gcm="));
        // a day later the report is made again
        p.edit().putLong("fcm_token_rep_time", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        Host.restart(c);
        // split with limit -1 keeps empty trailing parts, so 3 parts means the token occurs twice
        // in the file, once per report.
        assertTrue(Host.await(10000, () -> Host.stubFile("pushid.txt").split(token, -1).length == 3));
    }

    @Test
    public void chatPushShownInTheOpenChatElseNotifiedWithBadge() {
        launch();
        a.displayChat("4420");
        // URL-safe Base64 without line breaks, the form the chat push carries its text in.
        String text = Base64.encodeToString("Servus aus Wien".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        push("vm_message", text, "vm_sender", "4420");
        assertTrue(Host.await(5000, () -> Host.screen(a).contains("Servus aus Wien")));
        // Text for the chat that is open is shown in place, so notification 103 must not exist
        // yet.
        assertNull(notification(103));
        a.onBackPressed();
        // After Back, a message from another sender has to raise notification 103 and count one
        // unread chat.
        push("vm_message", text, "vm_sender", "4499");
        assertTrue(Host.await(5000, () -> notification(103) != null));
        opensTheApp(notification(103));
        assertEquals(1, a.chatdb.getUnreadChatsCount());
        assertTrue(Host.screen(a).contains("1"));
    }

    @Test
    public void sipMessageWhileRegisteredIsShown() throws Exception {
        launch();
        a.displayChat("farend");
        // The chat with the far end is opened before the far end sends, so the message text has to
        // appear on screen.
        pushRegisters();
        assertTrue(ends(farend("message")));
        assertTrue(Host.await(5000, () -> Host.screen(a).toString().contains("Hello from the far end!")));
    }
}
