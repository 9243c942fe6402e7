/*
 * Holds one payload type number with its optional rtpmap and fmtp values and renders them as SDP
 * attribute lines, leaving out any that are unset.
 */
package eu.obdenex.talk;

public class SdpCodec {
  public int code;
  public String rtpmap;
  public String fmtp;

  public SdpCodec(int code) {
		this.code=code;
		this.rtpmap=null;
		this.fmtp=null;
  }

	public String toString() {
		StringBuffer sb = new StringBuffer();
		if(this.rtpmap!=null) {
			sb.append(String.format("a=rtpmap:%d %s\r\n",this.code,this.rtpmap));
		}
		if(this.fmtp!=null) {
			sb.append(String.format("a=fmtp:%d %s\r\n",this.code,this.fmtp));
		}
		return sb.toString();
	}
}
