/*
 * Callbacks SipSocket makes from its own thread: the open result, a read failure, and received
 * bytes.
 */
package eu.obdenex.talk;

public interface SipSocketListener {
    public void onSocketOpen (SipSocket sock, String err);
    public void onSocketError (SipSocket sock, String err);
    public void onSocketData (SipSocket sock, byte[] data, int off, int len, String remaddr, int remport);
}
