/*
 * Wraps one unconnected UDP socket for RTP. open() binds a free local port and prepares an
 * outgoing packet, setRemote() sets its destination, send() transmits the caller's bytes and
 * receive() waits for one packet. Errors come back as strings or false instead of exceptions, and
 * null means success.
 */
package eu.obdenex.talk;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class RtpSocket {
  private DatagramSocket sock;
  private DatagramPacket txDgram;
	private byte[] buf;

  public RtpSocket() {
    sock=null;
    txDgram=null;
    buf=null;
  }

  /**
   * Returns the exception message on failure and null on success; the sized buffer is used only
   * until send() swaps in the caller's array.
   */
  public String open(int payLen) {
		try {
	    sock=new DatagramSocket();
		} catch(Exception e) {
	    sock=null;
			return e.getMessage();
		}
		// payload plus 12 byte rtp header
		buf=new byte[payLen+12];
    txDgram=new DatagramPacket(buf,buf.length);
		return null;
  }

  public void setRemote(String addr,int port) {
    InetAddress ia;

    if(txDgram==null) {
      // need open
      return;
    }
    // A host that cannot be resolved leaves the previous destination unchanged, and this is not
    // reported.
    try {
      ia=InetAddress.getByName(addr);
    } catch( UnknownHostException e ) {
      return;
    }
    txDgram.setAddress(ia);
    txDgram.setPort(port);
  }

  public void close() {
    try {
      if(sock!=null) {
	      sock.close();
			}
    } catch(Exception e) {
      // ignore
    }
    sock=null;
    txDgram=null;
  }

  public String receive(DatagramPacket rxDgram) {
    if(sock==null) {
      return "no conn";
    }
    try {
      // Blocks until a packet arrives, or until the socket is closed, which ends in an exception.
      sock.receive(rxDgram);
    } catch(Exception e) {
      return e.toString();
    }
		return null;
  }

  public boolean send(byte[] buf,int len) { 
    if(sock==null||txDgram==null) {
      return false;
    }
    // The packet now refers to the caller's array rather than the buffer made in open().
    txDgram.setData(buf,0,len);
    try {
      sock.send(txDgram);
    } catch(Exception e) {
			vmlog(String.format("rtp send %s",e.toString()));
      return false;
    }
    return true;
  }	

  public String getLocalAddress() {
    if(sock==null) {
      return null;
    }
    try {
      return sock.getLocalAddress().getHostAddress();
    } catch(Exception e) {
      return null;
    }
  }	

  public int getLocalPort() {
    if(sock==null) {
      return 0;
    }
    try {
      return sock.getLocalPort();
    } catch(Exception e) {
      return 0;
    }
  }	

	private static void vmlog(final String msg) {
		VMLog.log(msg);	
	}
}
