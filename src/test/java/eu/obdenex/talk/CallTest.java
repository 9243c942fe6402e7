/*
 * Drives whole calls through MainActivity and RegisterService under Robolectric, with Host
 * delivering the service's start intents and answering the activity's bind. callConnected stores
 * the account and transport, marks the push token as already reported, grants permissions and
 * creates the service before the activity launches, then types the number and taps call. It
 * returns the call id read from the log under stubs/run, and later steps look for that id in new
 * log lines. Two tests reach no network: one parses an SDP offer directly, and one sends call
 * broadcasts itself to check the video layout.
 */
package eu.obdenex.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;

import eu.obdenex.talk.audio.RTPProvider;
import eu.obdenex.talk.layout.Digit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/** Jobs 5 and 6: calls from the dialer through the proxy stand-in to the far end (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    MainActivity a;

    @After
    public void tearDown() {
        // Host.service is static and outlives this test instance, so it is destroyed and cleared
        // here to keep the next test from reusing it.
        if (Host.service != null) Host.service.onDestroy();
        Host.service = null;
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The RTP side of the service's running call. */
    static RTPProvider rtp() throws Exception {
        // While no user agent or audio module exists, field() is handed null and throws, so
        // callers treat an exception as not ready yet.
        Object ua = field(Host.service, "userAgent");
        return ((eu.obdenex.talk.audio.AudioModule) field(ua, "audio")).provider;
    }

    View screen() {
        return a.getWindow().getDecorView();
    }

    boolean shows(String text) {
        // Polls for up to 15 s, running the main looper and start deliveries each round, because
        // call state reaches the screen asynchronously.
        return Host.await(15000, () -> Host.screen(a).contains(text));
    }

    void press(String digits) {
        // find returns null when no Digit has that key, so an unknown character ends in a
        // NullPointerException.
        for (char c : digits.toCharArray()) {
            Host.find(screen(), v -> v instanceof Digit && ((Digit) v).key == c).performClick();
        }
    }

    /** Dials the number with the account on the transport and waits until the far end answers. */
    String callConnected(String transport, String number) {
        String[] acc = Host.stubAccount();
        Host.account(acc[0], acc[1]);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("pref_transport_key", transport).commit();
        // no report's agent is running when the call is placed
        Host.tokenReported();
        shadowOf(Host.app()).grantPermissions(MainActivity.perms);
        Host.createService();
        a = Host.launch().get();
        // The extra 9 is erased by backspace, so the field holds exactly the number when call is
        // tapped.
        press(number + "9");
        Host.button(screen(), R.drawable.backspace_new).performClick();
        // The receiver is registered before the call tap so that no early event is missed.
        java.util.List<Integer> events = Host.callEvents();
        Host.button(screen(), R.drawable.call_new).performClick();
        // Calling, Ringing, Connected
        assertTrue(Host.screen(a).toString(), shows("Connected"));
        // subList needs at least three events; any later ones are ignored.
        assertEquals("[3, 4, 6]", events.subList(0, 3).toString());
        String log = Host.stubFile("kamailio.log");
        assertTrue(log, log.contains("INVITE from " + acc[0] + " to " + number));
        // (?s) lets the dots span lines and the leading .* is greedy, so the last matching INVITE
        // line wins; "INVITE from u to 0049301234 call abc@h" yields "abc@h".
        return log.replaceAll("(?s).*INVITE from " + acc[0] + " to " + number + " call (\\S+).*", "$1");
    }

    void hangUp(String callId, String number) {
        Host.button(screen(), R.drawable.hangup).performClick();
        // First the BYE for this call id must reach the log, then the history must hold the number
        // as the last outgoing one.
        assertTrue(Host.await(10000, () -> Host.stubFile("kamailio.log").contains("BYE in dialog " + callId)));
        assertTrue(Host.await(10000, () -> number.equals(a.calldb.getLastOutNumber())));
    }

    @Test
    public void udpCallWithAudioBothWaysHangUpAndHistory() throws Exception {
        String callId = callConnected("pref_transport_udp_key", "0049301234");
        assertTrue("echoed audio comes back", Host.await(5000, () -> {
            try {
                return rtp().receiving;
            } catch (Exception e) {
                return false;
            }
        }));
        hangUp(callId, "0049301234");
        // back on the dialer, an empty field redials the last number
        assertTrue(Host.await(10000, () -> Host.button(screen(), R.drawable.call_new) != null));
        Host.button(screen(), R.drawable.call_new).performClick();
        assertEquals("0049301234", ((android.widget.EditText) Host.find(screen(),
                v -> v instanceof eu.obdenex.talk.layout.AddressText)).getText().toString());
    }

    @Test
    public void offerEndingInSpacesIsReadAndItsSessionIdStays() throws Exception {
        // The offer ends with two spaces after the payload type, and parsing must still give no
        // error and port 4000.
        SdpObject sdp = SdpObject.parseOffer("v=0\r\no=- 1 1 IN IP4 10.0.0.5\r\ns=-\r\nc=IN IP4 10.0.0.5\r\nt=0 0\r\nm=audio 4000 RTP/AVP 8  ");
        assertEquals(null, sdp.errMsg);
        assertEquals(4000, sdp.maudio.rport);
        String first = sdp.toString().split("\r\n")[1];
        Thread.sleep(5);
        sdp.ver++;
        String again = sdp.toString().split("\r\n")[1];
        assertEquals(first.split(" ")[1], again.split(" ")[1]);
        assertEquals("1", again.split(" ")[2]);
    }

    @Test
    public void remoteVideoFitsItsSquareFrameInLandscape() {
        Host.account("alice", "secret");
        Host.createService();
        a = Host.launch().get();
        // A 1920 by 1080 landscape screen.
        a.metrics.widthPixels = 1920;
        a.metrics.heightPixels = 1080;
        androidx.localbroadcastmanager.content.LocalBroadcastManager b =
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(Host.app());
        // an outgoing call connected with video from the other side
        b.sendBroadcast(new android.content.Intent(RegisterService.ACTION_STOA).putExtra("callevent", 3)
                .putExtra("callstr1", "0049301238"));
        b.sendBroadcast(new android.content.Intent(RegisterService.ACTION_STOA).putExtra("callevent", 6)
                .putExtra("callint", 1).putExtra("callstr1", "0049301238"));
        b.sendBroadcast(new android.content.Intent(RegisterService.ACTION_STOA).putExtra("video_width", 640)
                .putExtra("video_height", 480));
        // Runs the receivers for the queued broadcasts before the layout is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View video = Host.find(screen(), eu.obdenex.talk.layout.VideoView.class::isInstance);
        // The frame is 1080 wide, the shorter screen side, so the 640 by 480 picture gets 1080 *
        // 480 / 640 = 810 pixels of height.
        assertEquals(1080 * 480 / 640, video.getLayoutParams().height);
        assertEquals(1080, video.getLayoutParams().width);
    }

    @Test
    public void tcpCall() {
        // The same path as the UDP call, over another transport.
        hangUp(callConnected("pref_transport_tcp_key", "0049301235"), "0049301235");
    }

    @Test
    public void tlsCall() {
        hangUp(callConnected("pref_transport_tls_key", "0049301236"), "0049301236");
    }

    @Test
    public void holdMuteDtmfAndVideo() throws Exception {
        String callId = callConnected("pref_transport_udp_key", "0049301237");
        Host.button(screen(), R.drawable.pause_white).performClick();
        // Hold is seen as an INVITE within the same dialog.
        assertTrue(Host.await(10000, () -> Host.stubFile("kamailio.log").contains("INVITE in dialog " + callId + " holds")));
        assertTrue(shows("On hold"));
        Host.button(screen(), R.drawable.play_white).performClick();
        assertTrue(shows("Connected"));
        Host.button(screen(), R.drawable.mute_white).performClick();
        assertTrue(shows("Muted"));
        assertTrue(Host.button(screen(), R.drawable.mute_green) != null);
        // the far end's media side for a moment: the DTMF key goes out as RFC 2833 events
        try (DatagramSocket media = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            media.setSoTimeout(5000);
            rtp().setRemote("127.0.0.1", media.getLocalPort());
            Host.button(screen(), R.drawable.dialer).performClick();
            View five = Host.find(screen(), v -> v instanceof Digit && ((Digit) v).key == '5');
            // The key stays down until a packet arrives.
            five.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            byte[] b = new byte[200];
            DatagramPacket p = new DatagramPacket(b, b.length);
            long end = System.currentTimeMillis() + 5000;
            do {
                // receive throws a SocketTimeoutException after 5 s with no packet at all.
                media.receive(p);
            } while (p.getLength() != 16 && System.currentTimeMillis() < end);
            five.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
            // Payload type 101 sits in the low 7 bits of byte 1, and byte 12 is the event code, 5
            // for the key 5.
            assertEquals(101, b[1] & 0x7f);
            assertEquals(5, b[12]);
        }
        Host.button(screen(), R.drawable.video_new).performClick();
        // The video tap must lead to a new offer with VP8 in the same dialog.
        assertTrue(Host.await(10000, () -> Host.stubFile("kamailio.log").contains("INVITE in dialog " + callId + " offers VP8")));
    }
}
