/*
 * Sits between a SipSocket and the SIP layers above it. Incoming TCP streams are split into
 * keep-alive markers and complete messages; each message is parsed and handed to the listener
 * registered under its transaction, dialog or method key. Outgoing text goes straight to the
 * socket as bytes. halt notifies listeners and then closes the socket, and a fixed receive buffer
 * carries partial TCP messages from one socket callback to the next.
 */
package eu.obdenex.talk.provider;

import android.net.NetworkInfo;

import eu.obdenex.talk.SipSocket;
import eu.obdenex.talk.SipSocketListener;
import eu.obdenex.talk.UserAgentProfile;
import eu.obdenex.talk.VMLog;
import eu.obdenex.talk.message.SipMessage;

import java.util.Enumeration;
import java.util.Hashtable;

public class SipProvider implements SipSocketListener {
	private UserAgentProfile user_profile;
	private SipSocket socket;
	private String addr;
	private int port;
	private int proto;
	public NetworkInfo netInfo;
	
	private StringBuffer txStringBuffer;
	
	/**
	 * Because Identifier equality uses only the key text, a lookup finds a listener registered
	 * under any subclass with the same string.
	 */
	private Hashtable<Identifier, SipProviderListener> listeners = new Hashtable<Identifier, SipProviderListener> (10);
	
	public SipProvider (SipSocket socket, UserAgentProfile user_profile, NetworkInfo netInfo) {
		this.user_profile = user_profile;
		this.socket = socket;
		addr = socket.getLocalAddress();
		port = socket.getLocalPort();
		proto = socket.getProto();
		this.netInfo = netInfo;
		txStringBuffer = new StringBuffer();
		
		// rx buffer
		rxbuf = new byte [4096];
		// rxofs counts the buffered bytes that still wait for the rest of a TCP message; rxlen is
		// the buffer's capacity.
		rxofs = 0;
		rxlen = rxbuf.length;
		
		// This runs last so that every field, including the receive buffer, is set before the
		// socket can deliver data.
		this.socket.setDataListener(this);
	}
	
	public void halt () {
		// Listeners are notified while the socket is still open; once the socket is nulled,
		// sendMessage drops everything.
		haltTrans ();
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
	
	/**
	 * Changes only what getContact and getViaString report; the socket keeps its own binding.
	 */
	public void setAddr (String addr) {
		this.addr = addr;
	}
	
	public void setPort (int port) {
		this.port = port;
	}
	
	public String getAddr () {
		return addr;
	}
	
	public int getPort () {
		return port;
	}
	
	public int getProto () {
		return proto;
	}
	
	public String getContact () {
		StringBuffer sb = new StringBuffer ();
		sb.append(user_profile.username);
		sb.append('@');
		sb.append(addr);
		sb.append(':');
		sb.append(port);
		
		// 0 = udp, 1 = tcp, 2 = tls
		switch (proto) {
		case 0:
			break;
		case 1:
			sb.append(";transport=tcp");
			break;
		case 2:
	        sb.append(";transport=tls");
			break;
		}
		
		return sb.toString();
	}
	
	public String getViaString () {
		StringBuffer sb = new StringBuffer ();
	     switch (proto) {
     	 case 0:
             sb.append ("SIP/2.0/UDP ");
             break;
    	 case 1:
    		 sb.append ("SIP/2.0/TCP ");
    		 break;
    	 case 2:
    		 sb.append ("SIP/2.0/TLS ");
    		 break;
	     }
	     
	     sb.append(addr);
	     sb.append(':');
	     sb.append(port);
		
	     return sb.toString();
	}
	
	public void addSipProviderListener (Identifier id, SipProviderListener listener) {
		listeners.put(id, listener);
	}
	
	public void removeSipProviderListener (Identifier id) {
		listeners.remove(id);
	}
	
	public String printListeners () {
		Enumeration<Identifier> e = listeners.keys();
		StringBuffer sb = new StringBuffer ("listeners:");
		while (e.hasMoreElements()) {
			sb.append("\r\n");
			sb.append(e.nextElement());
		}
		return sb.toString();
	}
	
	public void haltTrans () {
		// Each listener gets onHalting with this provider, and nothing is removed from the table
		// here.
		Enumeration<SipProviderListener> e = listeners.elements();
		while (e.hasMoreElements()) {
			e.nextElement().onHalting(this);
		}
	}
	
	public void sendMessage (String string, boolean reliable) {		
		// Null text and a halted provider are both ignored without notice.
		if (string == null) return;
		
		if (socket == null) return;
		
		byte [] b = string.getBytes();
		socket.send(b, b.length);
	}
	
	public void sendMessage (String string) {
		sendMessage (string, true);
	}
	
	public void onReceivedMessage (SipMessage inmsg) {
		if (listeners.size() == 0) return;
		
		SipProviderListener l;
		// finds trans_id
		TransactionIdentifier trans_id = inmsg.getTransactionId();
		// The transaction key is tried first, for requests and responses alike. A response without
		// a transaction listener stops there; a request falls through to its dialog key and then
		// its method key, and one that matches none is discarded.
		l = listeners.get(trans_id);
		if (l != null) {
			l.onReceivedMessage(this, inmsg);
			return;
		}
		
		if (inmsg.isResponse()) return;
		
		// finds dialog_id
		DialogIdentifier dialog_id = inmsg.getDialogId();
		l = listeners.get(dialog_id);
		if (l != null) {
			l.onReceivedMessage(this, inmsg);
			return;
		} 
		
		// finds method_id
		MethodIdentifier method_id = inmsg.getMethodId();
		l = listeners.get(method_id);
		if (l != null) {
			l.onReceivedMessage(this, inmsg);
			return;
		}
	}

    /**
     * Anything that starts with a carriage return is treated as a keep-alive and never reaches the
     * parser. CRLFCRLF is answered with CRLF, a plain CRLF is accepted without a reply, and a
     * carriage return followed by any other byte is logged and dropped.
     */
    public void onReceivedData(SipSocket sock, byte[] data, int offset, int len, String rHost, int rPort) {	
    	// udp/tcp pong
    	if (data[offset] == '\r') {
    		if (len >= 2) {
    			if (data[offset + 1] != '\n') {
    				vmlog ("recv 'r' without 'n'");
    				return;
    			}
    		}
    		if (len >= 4 && data[offset + 2] == '\r' && data[offset + 3] == '\n') {
    			// udp/tcp ping
    			sendMessage("\r\n", false);
    		}
    		return;
    	}
    	
		// Decoded with the platform default charset; a message that fails to parse or has no
		// method is dropped.
		String s = new String(data, offset, len);
		SipMessage inmsg = new SipMessage ();
		if (!inmsg.fromString(s)) return;
		if (inmsg.getMethod() == null) return;
		
		onReceivedMessage (inmsg);
	} 
    
    /**
     * Consumes keep-alives and complete messages from the front of buf and returns how many bytes
     * it used, leaving an unfinished tail for the caller. E.g. CRLFCRLF, a 120-byte message and 30
     * bytes of an unfinished one return 124.
     */
    private int onTcpData(SipSocket sock, byte[] buf, int ofs, int len, String rHost, int rPort) {
		int r, len_all = 0;
		
		while (len > 0) {
			if (buf[ofs] == '\r') {
				// A lone '\r' at the end waits for the rest of its keep-alive.
				if (len < 2) break;
	    		if (len >= 2) {
	    			// A stray carriage return is skipped alone, so scanning resumes at the next
	    			// byte.
	    			if (buf[ofs + 1] != '\n') {
	    				vmlog ("recv 'r' without 'n'");
	    				++len_all;
	    				++ofs;
	    				--len;
	    				continue;	    				
	    			}
	    		}
	    		// Four bytes CRLFCRLF count as a ping and get a CRLF reply; otherwise a leading
	    		// CRLF is consumed as a pong, even when only three bytes remain.
	    		if (len >= 4 && buf[ofs + 2] == '\r' && buf[ofs + 3] == '\n') {
	    			// tcp ping
	    			vmlog("recv tcp ping");
	    			sendMessage("\r\n", false);
	    			len_all += 4;
	    			ofs += 4;
	    			len -= 4;
	    			continue;
	    		}
	    		
	    		// tcp pong
    			vmlog("recv tcp pong");
 				len_all += 2;
	    		ofs += 2;
	    		len -= 2;
	    		continue;
	    	}
			if ((r = findSipPacket (buf, ofs, len)) <= 0) {
				break;
			}
			onReceivedData (sock, buf, ofs, r, rHost, rPort);
			len_all += r;
			ofs += r;
			len -= r;
		}
		
		return len_all;
	}

	private static void vmlog (String text) {
		VMLog.log(text);
	}

     /**
      * 1) found '\r' '\n' '\r' '\n'
      * 2) found Content-Length: nnn
      * 3) check nnn, and ( 1) + 2) + nnn )
*/
    static int findDoubleCr (byte [] data, int ofs, int end) {
    	// Returns the offset just past the first CRLFCRLF in [ofs, end), which is where the body
    	// starts. It returns -1 when none is found or the data ends inside the sequence, e.g. a
    	// blank line at 96..99 gives 100.
    	while (ofs < end) {
    		// \r\n
    		if (data [ofs++] == '\r') {
    			if (ofs >= end) return -1;
    			if (data [ofs++] == '\n') {
    				if (ofs >= end) return -1;
    				// \r\n
    				if (data [ofs++] == '\r') {
    					if (ofs >= end) return -1;
    					// \r\n
    					if (data [ofs++] == '\n') {
    						return ofs;
    					}
    				}
    			}
    		}
    	} 
    	return -1;
    }
    
    /**
     * Finds the exact, case-sensitive Content-Length: in [ofs, end), skips spaces, reads the
     * digits and requires CRLF right after them, e.g. 42 for a value of 42. Once the name has
     * matched, a malformed value returns -1 and the search does not go on.
     */
    static int findContLen (byte[] data, int ofs, int end) {
    	while (ofs < end)
    	{
    		// C
    		if (data [ofs++] == 'C') {
	    		if (ofs >= end) return -1;
    			// o
    			if (data [ofs++] == 'o') {
    				if (ofs >= end) return -1;
    				// n
    				if (data [ofs++] == 'n') {
    					if (ofs >= end) return -1;
    					// t
    					if (data [ofs++] == 't') {
    						if (ofs >= end) return -1;
    						// e
    						if (data [ofs++] == 'e') {
    							if (ofs >= end) return -1;
    							// n
    							if (data [ofs++] == 'n') {
    								if (ofs >= end) return -1;
    								// t
    								if (data [ofs++] == 't') {
	    								if (ofs >= end) return -1;
    									// -
    									if (data [ofs++] == '-') {
    										if (ofs >= end) return -1;
    										// L
    										if (data [ofs++] == 'L') {
    											if (ofs >= end) return -1;
    											// e
    											if (data [ofs++] == 'e') {
    												if (ofs >= end) return -1;
    												// n
    												if (data [ofs++] == 'n') {
    													if (ofs >= end) return -1;
    													// g
    													if (data [ofs++] == 'g') {
    														if (ofs >= end) return -1;
    														// t
    														if (data [ofs++] == 't') {
    															if (ofs >= end) return -1;
    															// h
    															if (data [ofs++] == 'h') {
    																if (ofs >= end) return -1;
    																// :
    																if (data [ofs++] == ':') {
    																	if (ofs >= end) return -1;
    																	// skip space
    																	while (ofs < end && data [ofs] == ' ') ++ofs;
    																	if (ofs >= end) return -1;
    																	int len = 0;
    																	while (ofs < end &&
    																			(data[ofs] >= '0' && data[ofs] <= '9')) {
    																		len = appendDigit (len, data[ofs++] - '0');
    																	}
    																	if (ofs >= end) return -1;
    																	// \r\n
    																	if (data [ofs++] == '\r') {
    																		if (ofs >= end) return -1;
    																		// \r\n
    																		if (data [ofs++] == '\n') {
    																			return len;
    																		}
    																	}
    																	return -1;
    																}
    															}
    														}
    													}
    												}
    											}
    										}
    									}
    								}
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    	
    	return -1;
    }
    
    /**
     * The same parse for the compact header form l:, returning its value or -1.
     */
    static int findContLenShort (byte[] data, int ofs, int end) {
    	while (ofs < end) {
    		// l
    		if (data [ofs++] == 'l') {
    			if (ofs >= end) return -1;
    			// :
    			if (data [ofs++] == ':') {
    				if (ofs >= end) return -1;
    				// skip space
    				while (ofs < end && data [ofs] == ' ') ++ofs;
    				if (ofs >= end) return -1;
    				int len = 0;
					while (ofs < end && (data[ofs] >= '0' && data[ofs] <= '9')) {
						len = appendDigit (len, data[ofs++] - '0');
					}
					if (ofs >= end) return -1;
					// \r\n
					if (data [ofs++] == '\r') {
						if (ofs >= end) return -1;
						// \r\n
						if (data [ofs++] == '\n') {
							return len;
						}
					}
					return -1;
    			}
    		}
    	}
    	
    	return -1;
    }
    
    /**
     * Adds one decimal digit but saturates at Integer.MAX_VALUE instead of overflowing. 214748364
     * with 7 gives 2147483647. With 8 it also returns that limit, because 214748364 exceeds
     * (2147483647 - 8) / 10 = 214748363. A saturated length never fits, so findSipPacket reports
     * the message incomplete.
     */
    private static int appendDigit (int value, int digit) {
    	if (value > (Integer.MAX_VALUE - digit) / 10) {
    		return Integer.MAX_VALUE;
    	}
    	return value * 10 + digit;
    }
    
    /**
     * Returns the length of the first complete message, headers plus body, or -1 if the header end
     * or the whole body has not yet arrived. E.g. with ofs 0, a blank line ending at 100,
     * Content-Length 20 and len 130, the 20 body bytes fit in the 30 remaining, so 120 is
     * returned.
     */
    static int findSipPacket (byte[] buf, int ofs, int len) {
 	   int end = ofs + len, r;
 	   if ((r = findDoubleCr (buf, ofs, end)) < 0) {
 		   vmlog ("not found rnrn");
 		   return -1;
 	   }

 	   // Only the header block [ofs, r) is searched, and without a length header the body counts
 	   // as empty.
 	   if ((len = findContLen (buf, ofs, r)) < 0) {
 		   if ((len = findContLenShort (buf, ofs, r)) < 0) {
 			   vmlog ("not found contlen");
 			   len = 0;   			   
 		   }
 	   }
 	   
 	   if (len > end - r) {
 		   vmlog ("cr + contlen > end");
 		   return -1;
 	   }
 	   
 	   return r + len - ofs;
    }
    
  // tcp data buffer
    private byte [] rxbuf;
    private int rxofs, rxlen;
    
    /**
     * UDP datagrams are handed over whole. For TCP, the stream is cut into messages by onTcpData,
     * and any unfinished tail stays in rxbuf until more data arrives.
     */
    @Override
	public void onSocketData (SipSocket sock, byte[] buf, int ofs, int len, String rHost, int rPort) {
    	// udp
 		if (user_profile.proto == 0) {
 			onReceivedData (sock, buf, ofs, len, rHost, rPort);
 			return;
 		}
 		// tcp
 		int r;
 		
 		// A buffer still full from an earlier call is discarded, since a message that large can
 		// never complete in it.
 		if (rxofs == rxlen) {
 			vmlog(String.format("rxbuffer overflow, %d lost", rxlen));
 			rxofs = 0;
 		}
 		
 		// Nothing is buffered, so parsing runs straight on the caller's array, and only the
 		// leftover tail is copied; the tail is dropped if it exceeds the buffer.
 		if (rxofs == 0) {
 			r = onTcpData (sock, buf, ofs, len, rHost, rPort);
 			r = len - r;
 			if (r > 0) {
 				if (r > rxlen) {
 					vmlog(String.format("rxbuffer not enough, %d lost", r));
 					return;
 				}
 				System.arraycopy(buf, ofs + (len - r), rxbuf, 0, r);
 				rxofs = r;
 			}
 			return;
 		}
 		
 		// New bytes are appended up to the free space, and parsing restarts at the buffer start,
 		// e.g. 100 buffered plus 50 new make 150, and if 120 are consumed the remaining 30 move to
 		// the front.
 		while (len > 0) {	
 			r = (len > rxlen - rxofs) ? rxlen - rxofs : len;
 			System.arraycopy(buf, ofs, rxbuf, rxofs, r);
 			rxofs += r;
 			ofs += r;
 			len -= r;
 			r = onTcpData (sock, rxbuf, 0, rxofs, rHost, rPort);
 			if (r > 0) {
 				if (r < rxofs) {
 					System.arraycopy(rxbuf, r, rxbuf, 0, rxofs - r);
 				}
 				rxofs -= r;
 			} else {
				// When nothing could be consumed, incoming bytes that did not fit are logged and
				// dropped, and the buffered bytes are kept.
				if (len > 0) {
 					vmlog(String.format("rxbuffer not enough, %d lost", len));
 				}
 				return;
 			}
 		}
	}

	@Override
	public void onSocketOpen(SipSocket sock, String message) {
	}

	@Override
	public void onSocketError(SipSocket sock, String message) {
			
	}
}
