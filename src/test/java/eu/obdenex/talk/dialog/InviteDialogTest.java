/*
 * Runs SipProvider and InviteDialog against a peer that is a plain UDP socket on loopback, with
 * the test writing SIP text by hand and reading what the app sends. setUp opens the socket and
 * waits for it to report open before it builds the provider. receive and send work as a pair:
 * receive records the source address of each datagram, and send replies to that address. The
 * listener adds each dialog event to events, so each test checks the exact order of events and the
 * exact headers sent.
 */
package eu.obdenex.talk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.obdenex.talk.Host;
import eu.obdenex.talk.SipSocket;
import eu.obdenex.talk.SipSocketListener;
import eu.obdenex.talk.UserAgent;
import eu.obdenex.talk.UserAgentProfile;
import eu.obdenex.talk.UserInfo;
import eu.obdenex.talk.message.SipMessage;
import eu.obdenex.talk.provider.MethodIdentifier;
import eu.obdenex.talk.provider.SipProvider;
import eu.obdenex.talk.provider.SipProviderListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The call dialog against a peer on a loopback UDP socket. */
@RunWith(RobolectricTestRunner.class)
public class InviteDialogTest {

    /**
     * One audio line on port 4000 with payload type 8, used as both offer and answer.
     */
    static final String SDP = "v=0\r\no=p 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 8\r\n";

    DatagramSocket peer;
    SipSocket sock;
    SipProvider provider;
    UserAgentProfile profile;
    /**
     * Copy-on-write, because callbacks add events from the provider's thread while the test thread
     * reads the list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    final InviteDialogListener listener = new InviteDialogListener() {
        // Any re-INVITE from the peer is accepted at once with the same SDP, so the peer sees a
        // 200 OK.
        public void onDlgReInvite(InviteDialog d, SipMessage m) { events.add("reinvite"); d.accept(d.sip_provider.getContact(), SDP); }
        public void onDlgInviteProvisionalResponse(InviteDialog d, int c, String r, String b, SipMessage m) { events.add("provisional " + c); }
        public void onDlgInviteSuccessResponse(InviteDialog d, int c, String r, String b, SipMessage m) { events.add("success " + c); }
        public void onDlgInviteFailureResponse(InviteDialog d, int c, String r, SipMessage m) { events.add("failure " + c); }
        public void onDlgReInviteFailureResponse(InviteDialog d, int c, String r, SipMessage m) { events.add("reinvite failure " + c); }
        public void onDlgTimeout(InviteDialog d) { events.add("timeout"); }
        public void onDlgHoldTimeout(InviteDialog d) { events.add("hold timeout"); }
        public void onDlgAck(InviteDialog d, SipMessage m) { events.add("ack"); }
        public void onDlgAckTimeout(InviteDialog d) { events.add("ack timeout"); }
        public void onDlgCancel(InviteDialog d, SipMessage m) { events.add("cancel"); }
        public void onDlgBye(InviteDialog d, SipMessage m) { events.add("bye"); }
    };

    @Before
    public void setUp() throws Exception {
        Host.account("alice", "secret");
        profile = new UserAgentProfile(new UserInfo(Host.app()), 0);
        peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        peer.setSoTimeout(5000);
        final Object open = new Object();
        sock = new SipSocket(Host.app(), new SipSocketListener() {
            public void onSocketOpen(SipSocket s, String err) { synchronized (open) { open.notify(); } }
            public void onSocketData(SipSocket s, byte[] d, int o, int n, String h, int p) { }
            public void onSocketError(SipSocket s, String err) { }
        }, "127.0.0.1", peer.getLocalPort(), 0);
        // start is called while the lock is held, so a notify sent from the socket's thread cannot
        // arrive before wait begins; without a notify the wait ends after 5 s.
        synchronized (open) {
            sock.start();
            open.wait(5000);
        }
        provider = new SipProvider(sock, profile, null);
        // The first target for send; receive replaces it with the address the app actually sends
        // from.
        app = new InetSocketAddress("127.0.0.1", provider.getPort());
    }

    @After
    public void tearDown() {
        provider.halt();
        peer.close();
    }

    InetSocketAddress app;

    /** The next message the app sends, skipping retransmissions of what was already read. */
    String receive(String startsWith) throws Exception {
        // Keeps reading until a message starts with the given text, so retransmissions and other
        // messages are dropped; after 5 s with nothing received, peer.receive throws
        // SocketTimeoutException.
        while (true) {
            byte[] b = new byte[4096];
            DatagramPacket p = new DatagramPacket(b, b.length);
            peer.receive(p);
            app = (InetSocketAddress) p.getSocketAddress();
            String s = new String(b, 0, p.getLength());
            if (s.startsWith(startsWith)) return s;
        }
    }

    void send(String s) throws Exception {
        byte[] b = s.getBytes();
        peer.send(new DatagramPacket(b, b.length, app));
    }

    static String header(String msg, String name) {
        // Returns the value of the first line that starts with "Name: ", or null; a header split
        // over several lines is not joined.
        for (String l : msg.split("\r\n")) if (l.startsWith(name + ": ")) return l.substring(name.length() + 2);
        return null;
    }

    static String answer(String req, String status, String toTag, String extra, String body) {
        String to = header(req, "To");
        if (toTag != null && !to.contains("tag=")) to += ";tag=" + toTag;
        return "SIP/2.0 " + status + "\r\nVia: " + header(req, "Via") + "\r\nFrom: " + header(req, "From")
                + "\r\nTo: " + to + "\r\nCall-ID: " + header(req, "Call-ID") + "\r\nCSeq: " + header(req, "CSeq")
                + "\r\n" + extra + (body == null ? "Content-Length: 0\r\n\r\n"
                : "Content-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
    }

    boolean await(String event) {
        return Host.await(5000, () -> events.contains(event));
    }

    /** Outgoing call, challenged, answered; returns the dialog in CALL. */
    InviteDialog outgoingCall() throws Exception {
        // A null fourth argument makes an outgoing dialog; the incoming test passes the received
        // INVITE there instead.
        InviteDialog d = new InviteDialog(provider, listener, profile, null);
        d.invite("bob@talk.example", SDP);
        String inv = receive("INVITE sip:bob@talk.example SIP/2.0");
        send(answer(inv, "407 Proxy Authentication Required", "px",
                "Proxy-Authenticate: Digest realm=\"talk.example\", nonce=\"n1\"\r\n", null));
        // The ACK for the 407 has to carry the same Via as the first INVITE, since it belongs to
        // that INVITE's transaction.
        String ack = receive("ACK ");
        assertEquals(header(inv, "Via"), header(ack, "Via"));
        String inv2 = receive("INVITE ");
        // The retry with credentials has to count CSeq up to 2 and send a Digest answer for the
        // account from setUp.
        assertEquals("2 INVITE", header(inv2, "CSeq"));
        assertTrue(header(inv2, "Proxy-Authorization").startsWith("Digest username=\"alice\""));
        send(answer(inv2, "180 Ringing", "bt", "", null));
        send(answer(inv2, "200 OK", "bt", "Contact: <sip:bob@127.0.0.1:5999>\r\n", SDP));
        // The ACK for the 200 goes to the Contact from the answer and keeps CSeq 2.
        String ack2 = receive("ACK sip:bob@127.0.0.1:5999 SIP/2.0");
        assertEquals("2 ACK", header(ack2, "CSeq"));
        assertTrue(await("success 200"));
        // The 407 adds no event: only the 180 and the 200 reach the listener.
        assertEquals("[provisional 180, success 200]", events.toString());
        return d;
    }

    @Test
    public void outgoingCallAnsweredAfterChallengeThenBye() throws Exception {
        InviteDialog d = outgoingCall();
        d.bye();
        String bye = receive("BYE sip:bob@127.0.0.1:5999 SIP/2.0");
        // BYE is the next request, so CSeq is 3, and it carries the remote tag from the 200.
        assertEquals("3 BYE", header(bye, "CSeq"));
        assertTrue(header(bye, "To").endsWith(";tag=bt"));
        // A second bye and a reinvite after the call has ended, and the 200 to the BYE, add no
        // events, so the count stays 2.
        d.bye();
        d.reinvite(SDP);
        send(answer(bye, "200 OK", null, "", null));
        assertEquals(2, events.size());
    }

    @Test
    public void holdReInviteAnsweredAndPeersReInviteAccepted() throws Exception {
        InviteDialog d = outgoingCall();
        d.reinvite(SDP.replace("t=0 0", "t=0 0\r\na=sendonly"));
        String re = receive("INVITE sip:bob@127.0.0.1:5999");
        // The hold re-INVITE goes to the Contact with CSeq 3 and carries a=sendonly.
        assertEquals("3 INVITE", header(re, "CSeq"));
        assertTrue(re.contains("a=sendonly"));
        send(answer(re, "200 OK", null, "Contact: <sip:bob@127.0.0.1:5999>\r\n", SDP));
        assertEquals("3 ACK", header(receive("ACK "), "CSeq"));
        assertTrue(Host.await(5000, () -> events.size() == 3));
        assertEquals("success 200", events.get(2));
        // the peer's re-INVITE inside the dialog reaches it, and its ACK stops the 200
        String from = header(re, "To"), to = header(re, "From");
        String peerInv = "INVITE sip:alice@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5999;branch=z9hG4bKr1\r\nFrom: "
                + from + "\r\nTo: " + to + "\r\nCall-ID: " + header(re, "Call-ID") + "\r\nCSeq: 9 INVITE\r\n"
                + "Contact: <sip:bob@127.0.0.1:5999>\r\nContent-Length: 0\r\n\r\n";
        send(peerInv);
        String ok = receive("SIP/2.0 200 OK");
        assertEquals("9 INVITE", header(ok, "CSeq"));
        // The ACK is given a new branch, since an ACK for a 2xx starts its own transaction.
        send(peerInv.replace("INVITE sip", "ACK sip").replace("9 INVITE", "9 ACK").replace("bKr1", "bKr2"));
        assertTrue(await("ack"));
    }

    @Test
    public void refusedOfferLeavesTheAgentFreeToCall() throws Exception {
        // A UserAgent with a no-op listener that answers incoming INVITEs itself.
        UserAgent ua = new UserAgent(Host.app(), (e, p, n, m) -> { }, provider, profile);
        ua.listen();
        String offer = SDP + "a=sendonly\r\n";
        send("INVITE sip:alice@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5999;branch=z9hG4bKs1\r\n"
                + "From: <sip:bob@talk.example>;tag=st\r\nTo: <sip:alice@talk.example>\r\nCall-ID: in-2\r\n"
                + "CSeq: 1 INVITE\r\nContact: <sip:bob@127.0.0.1:5999>\r\nContent-Type: application/sdp\r\n"
                + "Content-Length: " + offer.length() + "\r\n\r\n" + offer);
        // An offer with a=sendonly is refused with 488 for CSeq 1.
        assertEquals("1 INVITE", header(receive("SIP/2.0 488"), "CSeq"));
        // the refused call is let go once the answer is out
        assertTrue(Host.await(5000, () -> ua.getCallLog() == null));
        ua.call("carol", null);
        // The agent then has to be able to start a new call that carries an audio offer.
        assertTrue(receive("INVITE sip:carol@").contains("m=audio"));
        ua.halt();
    }

    @Test
    public void tcpKeepAliveSplitAcrossChunksIsJoined() {
        // Set before the data arrives, since the provider reads the profile's transport when it
        // parses.
        profile.proto = 1;
        List<String> got = new CopyOnWriteArrayList<>();
        provider.addSipProviderListener(new MethodIdentifier("OPTIONS"), new SipProviderListener() {
            public void onReceivedMessage(SipProvider p, SipMessage m) { got.add(m.callID); }
            public void onHalting(SipProvider p) { }
        });
        String opt = "OPTIONS sip:alice@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/TCP 127.0.0.1:5999;branch=z9hG4bKo1\r\n"
                + "From: <sip:bob@talk.example>;tag=o\r\nTo: <sip:alice@talk.example>\r\nCall-ID: o-1\r\n"
                + "CSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\n";
        // The first message is cut after 30 characters and its closing CRLF is split between the
        // second and third chunk, where the second message follows at once; both have to come out
        // whole and in order.
        for (String chunk : new String[] {opt.substring(0, 30), opt.substring(30) + "\r", "\n" + opt.replace("o-1", "o-2")}) {
            byte[] b = chunk.getBytes();
            // Data is fed straight to the provider, so no network traffic is involved.
            provider.onSocketData(sock, b, 0, b.length, "127.0.0.1", 5999);
        }
        assertEquals("[o-1, o-2]", got.toString());
    }

    @Test
    public void incomingCallCancelledByTheCaller() throws Exception {
        final InviteDialog[] dialog = new InviteDialog[1];
        // Each incoming INVITE makes a dialog that answers at once with 180 Ringing.
        provider.addSipProviderListener(new MethodIdentifier("INVITE"), new SipProviderListener() {
            public void onReceivedMessage(SipProvider p, SipMessage m) {
                dialog[0] = new InviteDialog(p, listener, profile, m);
                dialog[0].ring(null);
            }
            public void onHalting(SipProvider p) { }
        });
        String inv = "INVITE sip:alice@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5999;branch=z9hG4bKi1\r\n"
                + "From: <sip:bob@talk.example>;tag=ct\r\nTo: <sip:alice@talk.example>\r\nCall-ID: in-1\r\n"
                + "CSeq: 5 INVITE\r\nContact: <sip:bob@127.0.0.1:5999>\r\nContent-Type: application/sdp\r\n"
                + "Content-Length: " + SDP.length() + "\r\n\r\n" + SDP;
        send(inv);
        String ringing = receive("SIP/2.0 180 Ringing");
        // Keeps the tag the app chose for its side, which the 487 has to carry as well.
        String tag = header(ringing, "To").replaceAll(".*;tag=", "");
        // The INVITE is sent again, and the app answers it with another 180.
        send(inv);
        receive("SIP/2.0 180 Ringing");
        // The CANCEL reuses the INVITE's Via, From, To and Call-ID with the same CSeq number,
        // which is how it names the INVITE it cancels.
        send(inv.substring(0, inv.indexOf("CSeq")).replace("INVITE sip", "CANCEL sip")
                + "CSeq: 5 CANCEL\r\nContent-Length: 0\r\n\r\n");
        assertEquals("5 CANCEL", header(receive("SIP/2.0 200 OK"), "CSeq"));
        // Besides the 200 for the CANCEL, the INVITE itself has to end with 487.
        String terminated = receive("SIP/2.0 487 Request Terminated");
        assertTrue(header(terminated, "To").endsWith(";tag=" + tag));
        assertTrue(await("cancel"));
        // accept and forbid after the cancel must add no event, so only "cancel" is recorded.
        dialog[0].accept(provider.getContact(), SDP);
        dialog[0].forbid();
        assertEquals("[cancel]", events.toString());
    }
}
