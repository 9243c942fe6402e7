/*
 * Models one SDP media section: its codec list, direction and address. Unsupported codecs are
 * filtered out, and the section renders back as m=, c= and a= lines. The direction falls back from
 * this section to the owning SdpObject. saveContact() records where to send, and getMode()
 * combines that with the selected codec to give the effective mode.
 */
package eu.obdenex.talk;

import java.util.ArrayList;

public class SdpMedia {
	/* sendrecv modes */
	public final static int UNDEFINED=-1;
	public final static int INACTIVE=0;
	public final static int RECVONLY=1;
	public final static int SENDONLY=2;
	public final static int SENDRECV=3;

  public String mime;
  public String prof;
  public String addr;
  public int port;
  private int sendrecv;
  public ArrayList<SdpCodec> codecs;
  public SdpCodec sel_codec;
	// telephone-event codec
  public SdpCodec te_codec;
	// actual address to send to
	public String raddr;
	public int rport;
	public SdpObject sdp;

  public SdpMedia(String mime) {
		this.mime=mime;
		this.prof="RTP/AVP";
		this.addr=null;
		this.port=0;
		this.sendrecv=UNDEFINED;
		this.codecs = new ArrayList<SdpCodec>();
  }

  public void addCodec(int code) {
		this.codecs.add(new SdpCodec(code));
  }

	/**
	 * Sets only the first codec with this number and never overwrites; it returns false if none
	 * matches or that codec already has an rtpmap.
	 */
	public boolean setRtpmap(int code,String rtpmap) {
		for (SdpCodec c : this.codecs) {
			if (c.code != code) {
				continue;
			}
			if (c.rtpmap != null) {
				break;
			}
			c.rtpmap = rtpmap;
			return true;
		}
		return false;
	}

	/**
	 * Follows the same first-match, no-overwrite rule as setRtpmap.
	 */
	public boolean setFmtp(int code,String fmtp) {
		for (SdpCodec c : this.codecs) {
			if (c.code != code) {
				continue;
			}
			if (c.fmtp != null) {
				break;
			}
			c.fmtp = fmtp;
			return true;
		}
		return false;
	}

	/**
	 * Needs sdp to be set whenever this section has no direction of its own.
	 */
	public int getSendRecv() {
		if(this.sendrecv>=0) {
			return this.sendrecv;
		}
		if(this.sdp.sendrecv>=0) {
			return this.sdp.sendrecv;
		}
		return SENDRECV;
	}

	public void setSendRecv(int sr) {
		this.sendrecv=sr;
	}

	/**
	 * Mirrors the direction for our side: the peer's recvonly becomes sendonly and the reverse,
	 * and an undefined direction becomes an explicit one.
	 */
	public void swapSendRecv() {
		switch(this.getSendRecv()) {
			case INACTIVE:
				this.setSendRecv(INACTIVE);
				break;
			case RECVONLY:
				this.setSendRecv(SENDONLY);
				break;
			case SENDONLY:
				this.setSendRecv(RECVONLY);
				break;
			case SENDRECV:
				this.setSendRecv(SENDRECV);
				break;
		}
	}

	public int getMode() {
		int sr;
		// Without a saved remote address the receive bit is cleared, so SENDRECV 3 becomes 2 and
		// RECVONLY 1 becomes 0.
		if(this.rport==0) {
			return INACTIVE;
		}
		if(this.sel_codec==null) {
			return INACTIVE;
		}
		sr=this.getSendRecv();
		if(this.raddr==null) {
			sr &= ~1;
		}
		return sr;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(String.format("m=%s %d %s",this.mime,this.port,this.prof));
		for(SdpCodec c : this.codecs) {
			sb.append(String.format(" %d",c.code));
		}
		sb.append("\r\n");

		if(this.addr!=null) {
			sb.append(String.format("c=IN IP4 %s\r\n",this.addr));
		}

		// UNDEFINED writes no direction attribute, so any session-level one applies.
		switch(this.sendrecv) {
			case INACTIVE:
				sb.append("a=inactive\r\n");
				break;
			case RECVONLY:
				sb.append("a=recvonly\r\n");
				break;
			case SENDONLY:
				sb.append("a=sendonly\r\n");
				break;
			case SENDRECV:
				sb.append("a=sendrecv\r\n");
				break;
		}

		for(SdpCodec c : this.codecs) {
			sb.append(c.toString());
		}

		return sb.toString();
	}

	public void removeUnsupportedAudioCodecs() {
		ArrayList<SdpCodec> list = this.codecs;
		this.codecs = new ArrayList<SdpCodec>();
		this.sel_codec=null;
		this.te_codec=null;
		for(SdpCodec c : list) {
			// Keeps only the static payloads 0, 8 and 3 in offered order; the first one kept
			// becomes sel_codec.
			if(c.code==3||c.code==8||c.code==0) {
				this.codecs.add(c);
			}
		}
		// With nothing usable, the first original codec is kept so the m= line stays valid with
		// port 0, which refuses the stream; this expects the list to hold at least one codec.
		if(this.codecs.size()==0) {
			vmlog(String.format("sdp audio no compatible codec"));
			this.codecs.add(list.get(0));
			this.port=0;
			this.sendrecv=UNDEFINED;
			this.addr=null;
		} else {
			this.sel_codec=this.codecs.get(0);
			// Appends the first dynamic telephone-event/8000 codec, if there is one, for DTMF.
			for(SdpCodec c : list) {
				if(c.code < 96 
						|| c.rtpmap == null 
						|| !c.rtpmap.equals("telephone-event/8000")) {
					continue;
				}
				this.codecs.add(c);
				this.te_codec=c;
				break;
			}
		}
	}

	public void removeUnsupportedVideoCodecs() {
		ArrayList<SdpCodec> list = this.codecs;
		this.codecs = new ArrayList<SdpCodec>();
		this.sel_codec=null;
		for(SdpCodec c : list) {
			// Keeps every dynamic VP8/90000 codec.
			if(c.code < 96 
					|| c.rtpmap == null 
					|| !c.rtpmap.equals("VP8/90000")) {
				continue;
			}
			this.codecs.add(c);
		}
		if(this.codecs.size()==0) {
			vmlog(String.format("sdp video no compatible codec"));
			this.codecs.add(list.get(0));
			this.port=0;
			this.sendrecv=UNDEFINED;
			this.addr=null;
		} else {
			this.sel_codec=this.codecs.get(0);
		}
	}

	/**
	 * The media-level address overrides the session address; one rejected by SdpObject.validAddr
	 * is dropped, which getMode() then treats as having no remote address.
	 */
	public void saveContact() {
		this.rport=this.port;
		if(this.addr!=null) {
			this.raddr=this.addr;
		} else {
			this.raddr=this.sdp.addr;
		}
		if(!SdpObject.validAddr(this.raddr)) {
			this.raddr=null;
		}
	}

	private static void vmlog(final String msg) {
		VMLog.log(msg);	
	}
}
