/*
 * Owns the video RTP socket. send() prefixes a 12-byte RTP header built from the payload type in
 * code, a running sequence number, rtpTime and an SSRC taken from the start time. run(), on the
 * provider's own thread, receives datagrams and hands RTP packets to the listener until release()
 * clears the socket or a receive fails.
 */
package eu.obdenex.talk.video;

import eu.obdenex.talk.RtpSocket;
import eu.obdenex.talk.VMLog;

import java.net.DatagramPacket;

public class VideoProvider extends Thread
{
	private RtpSocket sock;
	private VideoListener lsn;
	public int code;
	private byte[] rtpBuf;
	private int rtpSeq;
	/**
	 * Public so VP8Encoder can advance it once per frame.
	 */
	public int rtpTime;
	private int rtpSync;
	public int rxcnt;
	
	public VideoProvider(RtpSocket s)
	{
		this.sock = s;
		this.code = -1;
		this.rtpBuf = new byte[1500];
		this.rtpSeq = 0;
		this.rtpTime = 0;
		// The low 32 bits of the start time in ms serve as the SSRC.
		this.rtpSync = (int)System.currentTimeMillis();
		this.rxcnt = 0;
	}
	public void release()
	{
		lsn = null;
		if (sock != null) {
			RtpSocket s = sock;
			sock = null;
			s.close();
		}
	}
	public void setListener(VideoListener l)
	{
		lsn = l;
	}
	@Override
	public void run()
	{
		byte[] buf = new byte[1500];
		DatagramPacket pkt = new DatagramPacket(buf, 1500);
		RtpSocket s;
		// read once a round, since release() may clear it meanwhile
		while ((s = sock) != null) {
			// Restores the full length, since each receive shrinks it to the last datagram.
			pkt.setData(buf, 0, 1500);
			String err = s.receive(pkt);
			if (err != null) {
				vmlog(String.format("video provider %s", err));
				break;
			}
			byte data[] = pkt.getData();
			if (data == null) continue;
			int recv = pkt.getLength();
			if (recv <= 12) continue;
			// Only a first byte of 0x80 passes: version 2 without padding, extension or CSRCs.
			if ((data[0] & 255) != 128) continue;
			rxcnt++;
			if (lsn != null) lsn.onVideoData(data, 0, recv);
		}
		vmlog(String.format("video provider finished, recv %d", rxcnt));
	}
	public void send(byte[] data, int len, byte mark)
	{
		rtpBuf[0] = (byte)0x80;
		rtpBuf[1] = (byte)(code | mark);
		rtpBuf[2] = (byte)(rtpSeq >> 8);
		rtpBuf[3] = (byte)rtpSeq;
		rtpBuf[4] = (byte)(rtpTime >> 24);
		rtpBuf[5] = (byte)(rtpTime >> 16);
		rtpBuf[6] = (byte)(rtpTime >> 8);
		rtpBuf[7] = (byte)rtpTime;
		rtpBuf[8] = (byte)(rtpSync >> 24);
		rtpBuf[9] = (byte)(rtpSync >> 16);
		rtpBuf[10] = (byte)(rtpSync >> 8);
		rtpBuf[11] = (byte)rtpSync;
		// Length 0 sends a bare header, as the module's ticks do.
		if (len > 0) System.arraycopy(data, 0, rtpBuf, 12, len);
		if (sock != null) sock.send(rtpBuf, 12+len);
		// Only the low 16 bits are written, so the sequence wraps naturally.
		rtpSeq++;
	}
	public void setCodec(int c)
	{
		code = c;
		vmlog(String.format("rtp video codec %d", code));
	}
	public String getLocalAddress()
	{
		return (sock==null)? "0.0.0.0" : sock.getLocalAddress();
	}
	public int getLocalPort()
	{
		return (sock==null)? 0 : sock.getLocalPort();
	}
	public void setRemote(String addr, int port)
	{
		if (sock != null) {
			sock.setRemote(addr, port);
			vmlog(String.format("rtp video remote %s:%d", addr, port));
		}
	}
	private static void vmlog(String m) {
		VMLog.log(m);
	}
}
