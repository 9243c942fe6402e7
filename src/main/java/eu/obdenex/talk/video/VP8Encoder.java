/*
 * Wraps an Android MediaCodec VP8 encoder and packetizes its output for the VideoProvider. open()
 * configures and starts the codec for the module's fixed frame size. encode() never blocks: it
 * drains at most one finished frame, which send() splits into payload chunks, and then queues the
 * new raw frame. close() releases the codec, after which encode() returns -1.
 */
package eu.obdenex.talk.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import eu.obdenex.talk.VMLog;

import java.nio.ByteBuffer;

public class VP8Encoder
{
	private MediaCodec encoder;
	private MediaCodec.BufferInfo encBufferInfo;
	private VideoProvider prov;
	/**
	 * Scratch packet reused for every chunk: one descriptor byte plus up to 1239 payload bytes.
	 */
	private byte[] rtp;
	
	public VP8Encoder(VideoProvider p)
	{
		this.encoder = null;
		this.prov = p;
		this.rtp = new byte[1500];
	}
	public boolean open()
	{	
		encBufferInfo = new MediaCodec.BufferInfo();
		
		try
		{
			encoder = MediaCodec.createEncoderByType("video/x-vnd.on2.vp8");
			
			if (encoder == null) return false;

			vmlog("vpx encoder created");
			
			MediaCodecInfo info = encoder.getCodecInfo();
			MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType("video/x-vnd.on2.vp8");
			
			MediaFormat f = MediaFormat.createVideoFormat("video/x-vnd.on2.vp8", VideoModule.videoWidth, VideoModule.videoHeight);
			f.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
			f.setInteger(MediaFormat.KEY_BIT_RATE, 1024*1024);
			
			f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
			f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
			
			encoder.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			vmlog("vpx encoder confed");
			
			encoder.start();
			vmlog("vpx encoder started");
		}
		catch (Exception e)
		{
			vmlog(String.format("vpx encoder %s", e.toString()));
			// Releasing here leaves encoder null, so after a failed open() encode() returns -1.
			close();
			return false;
		}
		return true;
	}
	public void close()
	{
		if (encoder != null) encoder.release();
		encoder = null;
	}
	public int encode(byte[] input, int width, int height)
	{
		if (encoder == null) return -1;
		
		// Size of a 4:2:0 frame; for 480x640 that is 480*640*3/2 = 460800 bytes.
		int frameSize = width * height * 3 / 2;
		
		// Output is drained before input is queued, so a frame's encoded data is sent on a later
		// call.
		int obi = encoder.dequeueOutputBuffer(encBufferInfo, 0);
		if (obi >= 0)
		{
			ByteBuffer outputBuffer = encoder.getOutputBuffer(obi);
			int len = encBufferInfo.size;
			send(outputBuffer, len);
			encoder.releaseOutputBuffer(obi, 0);
		}
		else if (obi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
		{
			MediaFormat formo = encoder.getOutputFormat();
			vmlog("vpx encoder output changed " + formo.toString());
		}
		else
		{
			vmlog("vpx encoder no output buffer");
		}

		int timeout = 0;
		int ibi = encoder.dequeueInputBuffer(timeout);
		if (ibi >= 0)
		{
			ByteBuffer inputBuffer = encoder.getInputBuffer(ibi);
			inputBuffer.put(input, 0, frameSize);
			encoder.queueInputBuffer(ibi, 0, frameSize, 0, 0);
		}
		else
		{
			vmlog("vpx encoder no input buffer");
		}
		
		return 0;
	}
	/**
	 * Byte 0 of each chunk is 0x10 for the first chunk and 0 for the rest, because it is written
	 * before bs changes; only the last chunk is passed mark 0x80. For example, len 3000 gives
	 * chunks of 1239, 1239 and 522 bytes.
	 */
	private void send(ByteBuffer b, int len)
	{
		int bs = 0x10, bufsiz = 1239, bufpos = 1;
		
		while (len > 0)
		{
			rtp[0] = (byte)bs;
			
			int left = bufsiz;
			if (len <= left)
			{
				left = len;
				bs = 0x80;
			}
			else
			{
				bs = 0;
			}
			b.get(rtp, bufpos, left);

			len -= left;
			if (prov != null) prov.send(rtp, 1+left, (byte)bs);
			bufpos = 1;
		}

		// All chunks of a frame share one timestamp, which advances by 6000 per frame.
		if (prov != null) prov.rtpTime += 6000;
	}
	private static void vmlog(String m)
	{
		VMLog.log(m);
	}
}
