package eu.obdenex.talk.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import eu.obdenex.talk.VMLog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Takes RTP packets carrying H.264 (RFC 6184: single NAL units, STAP-A and FU-A), joins them into
 * access units with start codes by the marker bit and queues them to a video/avc MediaCodec.
 */
public class H264Decoder implements VideoListener
{
	private static final byte[] START = {0, 0, 0, 1};
	private MediaCodec dec;
	private MediaCodec.BufferInfo decBufferInfo = new MediaCodec.BufferInfo();
	private ByteArrayOutputStream unit = new ByteArrayOutputStream();
	private int rtpStamp;
	private short rtpSeq;
	private boolean inFragment;

	public synchronized void release()
	{
		if (dec != null)
		{
			dec.release();
			dec = null;
			vmlog("avc dec released");
		}
	}

	public synchronized void onVideoData(byte[] dat, int ofs, int len)
	{
		if (dat == null || ofs < 0 || len < 13 || len > dat.length - ofs) {vmlog("avc packet too short"); return;}
		int stamp = ((dat[ofs + 4] & 0xFF) << 24) + ((dat[ofs + 5] & 0xFF) << 16) +
				((dat[ofs + 6] & 0xFF) << 8) + (dat[ofs + 7] & 0xFF);
		short seq = (short)(((dat[ofs + 2] & 0xFF) << 8) + (dat[ofs + 3] & 0xFF));
		boolean marker = (dat[ofs + 1] & 0x80) != 0;
		// a new timestamp starts a new access unit; a lost packet drops the fragment in progress
		if (stamp != rtpStamp) unit.reset();
		if (inFragment && seq != (short)(rtpSeq + 1)) {inFragment = false; unit.reset();}
		rtpStamp = stamp;
		rtpSeq = seq;
		ofs += 12;
		len -= 12;
		int type = dat[ofs] & 0x1F;
		if (type >= 1 && type <= 23)
		{
			unit.write(START, 0, 4);
			unit.write(dat, ofs, len);
		}
		else if (type == 24)
		{
			// STAP-A: 16-bit sizes, each followed by one NAL unit
			int p = ofs + 1, end = ofs + len;
			while (p + 2 <= end)
			{
				int size = ((dat[p] & 0xFF) << 8) + (dat[p + 1] & 0xFF);
				p += 2;
				if (size == 0 || p + size > end) break;
				unit.write(START, 0, 4);
				unit.write(dat, p, size);
				p += size;
			}
		}
		else if (type == 28 && len >= 2)
		{
			// FU-A: the start bit rebuilds the NAL header from indicator and FU header
			int fuh = dat[ofs + 1];
			if ((fuh & 0x80) != 0)
			{
				unit.write(START, 0, 4);
				unit.write((dat[ofs] & 0xE0) | (fuh & 0x1F));
				inFragment = true;
			}
			if (inFragment) unit.write(dat, ofs + 2, len - 2);
			if ((fuh & 0x40) != 0) inFragment = false;
		}
		if (marker && unit.size() > 0)
		{
			decode(unit.toByteArray(), stamp);
			unit.reset();
		}
	}

	private void decode(byte[] au, int stamp)
	{
		try
		{
			if (dec == null)
			{
				MediaCodec dd = MediaCodec.createDecoderByType("video/avc");
				dd.configure(MediaFormat.createVideoFormat("video/avc", VideoModule.videoWidth, VideoModule.videoHeight), null, null, 0);
				dd.start();
				dec = dd;
			}
			int bid = dec.dequeueInputBuffer(0);
			if (bid >= 0)
			{
				ByteBuffer in = dec.getInputBuffer(bid);
				in.clear();
				in.put(au, 0, Math.min(au.length, in.remaining()));
				dec.queueInputBuffer(bid, 0, in.position(), (stamp & 0xFFFFFFFFL) * 1000 / 90, 0);
			}
			int sbid = dec.dequeueOutputBuffer(decBufferInfo, 0);
			if (sbid >= 0) dec.releaseOutputBuffer(sbid, false);
		}
		catch (Exception e)
		{
			vmlog(String.format("avc decode %s", e.toString()));
			release();
		}
	}

	private static void vmlog(String m) {
		VMLog.log(m);
	}
}
