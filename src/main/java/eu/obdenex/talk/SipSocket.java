/*
 * A thread that connects to one remote endpoint over UDP, TCP or TLS, reports the outcome of
 * opening, then loops reading and forwarding received bytes. Opening happens inside run, so
 * nothing connects until the thread starts. listener receives the open and error callbacks and
 * keeps the loop alive, while dataListener receives data; setListener sets both. close nulls both
 * and closes the socket, which makes the blocked read fail and ends the loop without further
 * callbacks.
 */
package eu.obdenex.talk;

import android.content.Context;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SipSocket extends Thread {
    /**
     * At most one of udpSock and tcpSock is non-null; send and the local-address getters choose by
     * whichever is set.
     */
    private DatagramSocket udpSock;
    private Socket tcpSock;
    private SipSocketListener listener;
    /**
     * Can be pointed elsewhere with setDataListener while listener stays the same.
     */
    private SipSocketListener dataListener;
    public String remAddr;
    public int remPort;
    private Context ctx;
    private int proto;

    /**
     * Only stores the settings; the socket is opened in run.
     */
    public SipSocket (Context ctx, SipSocketListener listener, String remaddr, int remPort, int proto) {
        this.ctx = ctx;
        this.proto = proto;

        udpSock = null;
        tcpSock = null;
        this.listener = listener;
        dataListener = listener;
        this.remAddr = remaddr;
        this.remPort = remPort;
    }

    public void setListener (SipSocketListener listener) {
        this.listener = listener;
        dataListener = listener;
    }

    public void setDataListener (SipSocketListener listener) {
        dataListener = listener;
    }

    // proto: 0 = UDP, 1 = TCP, 2 = TLS (on remPort + 1)
    private void openSockEx () throws Exception {
        vmlog(String.format("open socket proto %d to %s:%d", proto, remAddr, remPort));
        if (proto == 0) {
            // Connecting a DatagramSocket fixes the peer, so send needs no address and receive
            // only accepts packets from that peer.
            udpSock = new DatagramSocket();
            udpSock.connect(new InetSocketAddress(remAddr, remPort));
        }
        else if (proto == 1) {
            tcpSock = new Socket();
            // The connect times out after 5000 ms.
            tcpSock.connect(new InetSocketAddress(remAddr, remPort), 5000);
        }
        else if (proto == 2) {
            // An empty in-memory key store, so only the bundled certificates loaded below are
            // trusted.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);

            AssetManager assetManager = ctx.getResources().getAssets();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // The preference, true by default, selects one bundled certificate or the set of three
            // others.
            if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_push_enable_key", true)) {
                InputStream ca = assetManager.open("vipsyst.cer");
		        Certificate cert4 = cf.generateCertificate(ca);
		        ca.close();
		        keyStore.setCertificateEntry("vipsyst", cert4);
            } else {
                InputStream ca = assetManager.open("sipvmob.cer");
                Certificate cert1 = cf.generateCertificate(ca);
                ca.close();
                keyStore.setCertificateEntry("sipvmob", cert1);

                InputStream ca2 = assetManager.open("rapidssl.cer");
                Certificate cert2 = cf.generateCertificate(ca2);
                ca2.close();
                keyStore.setCertificateEntry("rapidssl", cert2);

                InputStream ca3 = assetManager.open("digicert.cer");
                Certificate cert3 = cf.generateCertificate(ca3);
                ca3.close();
                keyStore.setCertificateEntry("digicert", cert3);
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            SSLSocketFactory factory = context.getSocketFactory();

            SSLSocket socket = (SSLSocket) factory.createSocket();
            socket.connect(new InetSocketAddress(remAddr, remPort + 1), 5000);
            // The handshake runs first so that the session holds the peer certificate the hostname
            // check needs.
            socket.startHandshake();
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            // On a hostname mismatch the socket is closed and the exception is reported through
            // onSocketOpen.
            if (!hv.verify(remAddr, socket.getSession())) {
                socket.close();
                throw new SSLPeerUnverifiedException("certificate does not match host " + remAddr);
            }
            tcpSock = socket;
        }
    }

    /**
     * Returns null on success, or the exception text with both socket fields cleared.
     */
    private String openSock () {
        try {
            openSockEx();
            return null;
        }
        catch (Exception ex) {
            vmlog(ex.toString());
            udpSock = null;
            tcpSock = null;
            return ex.toString();
        }
    }

    /**
     * Close errors are ignored; both fields end null either way.
     */
    private void closeSock () {
        try {
            if (udpSock != null)
                udpSock.close();
            if (tcpSock != null)
                tcpSock.close();
        }
        catch (Exception ex) {}
        udpSock = null;
        tcpSock = null;
    }

    /**
     * Nulling listener before closing means the loop exits and no error callback fires for the
     * resulting read failure.
     */
    public void close () {
        listener = null;
        dataListener = null;
        closeSock();
    }

    @Override
    public void run () {
        DatagramPacket pkt = null;
        String err = openSock();
        if (err != null) {
            closeSock();
            // A local copy guards against close nulling the field from another thread between the
            // check and the call.
            SipSocketListener li = listener;
            if (li != null)
                li.onSocketOpen(this, err);
            return;
        }
        SipSocketListener li = listener;
        if (li != null)
            li.onSocketOpen(this, null);

        // Each UDP datagram lands in the 2048-byte buffer. For TCP, each read delivers whatever
        // chunk arrived, with no message framing here.
        byte[] data = new byte[2048];
        int[] data_len = new int[1];
        if (proto == 0)
            pkt = new DatagramPacket(data, data.length);

        while ((listener != null) && (err == null)) {
            if (proto == 0)
                err = receive(pkt);
            else
                err = receive(data, data_len);
            if (err == null) {
                li = dataListener;
                if (li != null) {
                    if (proto == 0)
                        li.onSocketData(this, pkt.getData(), pkt.getOffset(), pkt.getLength(), remAddr, remPort);
                    else if (data_len[0] > 0)
                        li.onSocketData(this, data, 0, data_len[0], remAddr, remPort);
                }
                continue;
            }

            // The error is reported only while listener is still set, that is, when close was not
            // called.
            closeSock();
            li = listener;
            if (li != null)
                li.onSocketError(this, err);
            break;
        }
        closeSock();
    }

    private String receive (DatagramPacket pkt) {
        DatagramSocket s = udpSock;
        if (s == null)
            return "udp socket null";
        try {
            s.receive(pkt);
            return null;
        }
        catch (Exception ex) {
            vmlog("udp recv "+ex.toString());
            return ex.toString();
        }
    }

    private String receive (byte[] data, int[] len) {
        Socket s = tcpSock;
        if (s == null)
            return "tcp socket null";
        try {
            // Blocks until data arrives; read returns -1 once the peer closes.
            len[0] = s.getInputStream().read(data, 0, data.length);
            // end of stream: the peer closed the connection
            if (len[0] < 0)
                return "tcp socket closed";
            return null;
        }
        catch (Exception ex) {
            vmlog("tcp recv "+ex.toString());
            return ex.toString();
        }
    }

    /**
     * Returns false when no socket is open or the write fails. The UDP path sends to the connected
     * peer.
     */
    public boolean send (byte[] data, int len) {
        try {
            if (udpSock != null) {
                DatagramPacket pkt = new DatagramPacket(data, len);
                udpSock.send(pkt);
            } else if (tcpSock != null) {
                tcpSock.getOutputStream().write(data, 0, len);
            } else {
                vmlog("sock send but sock null");
                return (false);
            }
        } catch (Exception ex) {
            vmlog("sip socket send "+ex.toString());
            return (false);
        }
        return (true);
    }

    /**
     * Returns null when no socket is open or the lookup fails.
     */
    public String getLocalAddress () {
        try {
            if (udpSock != null)
                return udpSock.getLocalAddress().getHostAddress();
            else if (tcpSock != null)
                return tcpSock.getLocalAddress().getHostAddress();
        } catch (Exception ex) {}
        return null;
    }

    /**
     * Returns 0 when no socket is open.
     */
    public int getLocalPort () {
        try {
            if (udpSock != null)
                return udpSock.getLocalPort();
            else if (tcpSock != null)
                return tcpSock.getLocalPort();
        } catch (Exception ex) {}
        return 0;
    }

    public int getProto () {
        return proto;
    }

    private static void vmlog (String line) {
        VMLog.log(line);
    }
}
