/*
 * Takes RTP packets that carry VP8 and checks the payload descriptor and the frame's sequence and
 * timestamp continuity. It then appends each payload to a MediaCodec input buffer, which is queued
 * when the RTP marker bit closes the frame. Each packet also polls one decoder output. A decoded
 * frame is converted to NV21 if needed, turned into an RGB bitmap by a RenderScript intrinsic and
 * drawn letterboxed on the surface, while a format change sizes the buffers and rebuilds the
 * script. prepare must succeed before packets are used, and any decoding exception releases and
 * re-prepares the decoder.
 */
package eu.obdenex.talk.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.view.SurfaceHolder;

import eu.obdenex.talk.VMLog;

import java.nio.ByteBuffer;

public class VP8Decoder implements VideoListener
{
	/**
	 * Timestamp and sequence number of the last accepted packet of the current frame.
	 */
	private int rtpStamp;
	private short rtpSeq;
	private MediaCodec dec;
	/**
	 * Index of the decoder input buffer being filled, or -1 when none is open.
	 */
	private int inBid;
	private MediaCodec.BufferInfo decBufferInfo;
	private Context context;
	private RenderScript rs;
	private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
	private Bitmap bmOut;
	private Allocation inAllocation, outAllocation;
	private SurfaceHolder surfaceHolder;
	private Rect srect;
	private Rect drect;
	/**
	 * exes, rxcnt, pktcnt, tproc and tstart only feed the log lines written by release.
	 */
	private int exes;
	private int rxcnt;
	private int pktcnt;
	private long tproc;
	private long tstart;
	private int mediaW;
	private int mediaH;
	/**
	 * Output color format; it stays 0 until the first format change, and drawing is skipped while
	 * it is 0.
	 */
	private int mediaC;
	private ByteBuffer inBuf;
	private byte[] yuvI420;
	private byte[] yuvNV21;
	
	public VP8Decoder(Context context)
	{
		this.context=context;
		decBufferInfo = new MediaCodec.BufferInfo();
		srect = new Rect();
		drect = new Rect();
		mediaC = 0;
	}
	
	/**
	 * The input allocation holds w*h*3/2 bytes, one 4:2:0 frame; for example, 640x480 gives 460800
	 * bytes. Earlier script objects are destroyed before new ones are made.
	 */
	private void prepareScript(int w,int h)
	{
		if (yuvToRgbIntrinsic!=null) yuvToRgbIntrinsic.destroy();
		if (rs!=null) rs.destroy();
		if (bmOut!=null) bmOut.recycle();
		rs = RenderScript.create(context);
		yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs,Element.U8_4(rs));

		inAllocation=Allocation.createSized(rs,Element.U8(rs), (w*h*3)/2);
		bmOut = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		outAllocation = Allocation.createFromBitmap(rs,bmOut);

		yuvToRgbIntrinsic.setInput(inAllocation);
	}
	
	public synchronized boolean prepare(SurfaceHolder holder)
	{
		surfaceHolder = holder;
		// Placeholders until the first packet with the start bit overwrites them; continuation
		// packets are checked against these values.
		rtpStamp=(int)System.currentTimeMillis();
		rtpSeq=(short)System.currentTimeMillis();
		inBid = -1;
		exes = 0;
		rxcnt = 0;
		pktcnt = 0;
		tproc = 0;
		dec = null;

		MediaCodec dd=null;
		try
		{
			String mime = "video/x-vnd.on2.vp8";
		    dd = MediaCodec.createDecoderByType(mime);
		    if (dd==null) return false;
		    // Configured without a surface, so decoded frames come back as byte buffers that
		    // decodeEx reads.
		    final MediaFormat format = MediaFormat.createVideoFormat(mime, VideoModule.videoWidth, VideoModule.videoHeight);
		    dd.configure(format, null, null, 0);
		    dd.start();
			vmlog("vpx dec started");
		}
		catch (Exception e)
		{
			vmlog(e.toString());
			// dec stays null on failure, so onVideoData ignores packets.
			if (dd!=null) dd.release();
			return false;
		}
		dec=dd;
		return true;
	}
	
	public synchronized void release()
	{
		if (dec!=null)
		{
			dec.release();
			dec = null;
			// The RenderScript objects go too; the next output format makes new ones.
			if (rs!=null)
			{
				yuvToRgbIntrinsic.destroy();
				rs.destroy();
				bmOut.recycle();
				rs = null;
				yuvToRgbIntrinsic = null;
				bmOut = null;
				mediaC = 0;
			}
			vmlog(String.format("vpx dec released rx %d ex %d pkt %d",rxcnt,exes,pktcnt));
			if (pktcnt>0)
			{
				// Logs the average drawing time per frame, and the share of time since the first
				// drawn frame that was spent drawing.
				vmlog(String.format("vpx dec proc average %d percent %d",
						tproc/pktcnt,(100*tproc)/(System.currentTimeMillis()-tstart)));
			}
		}
	}
	
	public synchronized void onVideoData(byte[]dat,int ofs,int len)
	{
		if (dec==null) return;
		// 13 is the 12-byte RTP header plus one descriptor byte. The header is taken as exactly 12
		// bytes, and the CSRC count and extension bits are not read.
		if (dat==null || ofs<0 || len<13 || len>dat.length-ofs){vmlog("vpx packet too short");return;}

		//rtp header
		int stamp= ((dat[ofs+ 4] & 0xFF) << 24) +
                   ((dat[ofs+ 5] & 0xFF) << 16) +
                   ((dat[ofs+ 6] & 0xFF) << 8) +
                    (dat[ofs+ 7] & 0xFF);
		short seq= (short)(((dat[ofs+ 2] & 0xFF) << 8) +
               		        (dat[ofs+ 3] & 0xFF));
		byte m=(byte)(dat[ofs+ 1]&0x80);
		ofs+=12;
		len-=12;
		
		//vp8 descriptor
		byte x=(byte)(dat[ofs]&0x80);
		byte s=(byte)(dat[ofs]&0x10);
		byte pid=(byte)(dat[ofs]&0x07);
		byte rsv=(byte)(dat[ofs]&0x48);
		ofs++;
		len--;
		if (rsv!=0){vmlog("vpx indicator rsv != 0");return;}
		if (x!=0)
		{
			if (len<1){vmlog("vpx packet too short");return;}
			//supported X flags
			byte i=(byte)(dat[ofs]&0x80);
			byte l=(byte)(dat[ofs]&0x40);
			byte t=(byte)(dat[ofs]&0x20);
			byte k=(byte)(dat[ofs]&0x10);
			ofs++;
			len--;
			//pictureid present
			if (i!=0)
			{
				if (len<1){vmlog("vpx packet too short");return;}
				//M flag
				if ((dat[ofs]&0x80)!=0)
				{
					ofs+=2;
					len-=2;
				}
				else
				{
					ofs++;
					len--;
				}
			}
			//l present
			if (l!=0)
			{
				ofs++;
				len--;
			}
			//t or k
			if (t!=0 || k!=0)
			{
				ofs++;
				len--;
			}
		}
		// The extension bytes are skipped without checks in between, so this test catches any
		// overrun; a len of 0 still goes on to decode.
		if (len<0){vmlog("vpx packet too short");return;}
		//pid, stamp, seq
		if (pid!=0){vmlog("vpx pid != 0");return;}
		if (s!=0)
		{
			rtpSeq=seq;
			rtpStamp=stamp;
			// a frame left incomplete by a lost packet is dropped
			if (inBid>=0) inBuf.clear();
		}
		else
		{
			// A continuation must keep the frame's timestamp and follow the previous sequence by
			// exactly one. The short arithmetic wraps, so 32767 is followed by -32768. After a gap
			// every packet is dropped until the next start packet.
			if (stamp!=rtpStamp)
			{
				vmlog(String.format("vpx stamp mismatch %d %d",rtpStamp,stamp));
				return;
			}
			if (seq!=(short)(rtpSeq+1))
			{
				vmlog(String.format("vpx packet lost %d %d",rtpSeq,seq));
				return;
			}
			rtpSeq++;
		}
		//process payload
		decode(dat,ofs,len,m);
	}
	
	private void decode(byte[] dat,int ofs,int len,byte m)
	{
		try
		{
			decodeEx(dat,ofs,len,m);
			rxcnt++;
		}
		catch (Exception e)
		{
			// The packet is lost, and prepare resets inBid and every counter.
			vmlog(String.format("decode pkt %d %s",rxcnt,e.toString()));
			exes++;
			release();
			prepare(surfaceHolder);
		}
	}
	
	private void decodeEx(byte[] dat,int ofs,int len,byte m)
	{
		// Polls one output buffer without waiting, before this packet's data is queued, so each
		// packet drains at most one decoded frame.
		int sbid = dec.dequeueOutputBuffer(decBufferInfo,0);
		if (sbid >= 0)
		{
			long tbegproc=System.currentTimeMillis();
			if (pktcnt==0) tstart=tbegproc;

			Canvas sc = surfaceHolder.lockCanvas();
			// When nothing is drawn, the output buffer is still released below.
			if (sc!=null && bmOut!=null && mediaC!=0)
			try
			{
				ByteBuffer outBuf=dec.getOutputBuffer(sbid);
				// Planar output goes through the plane reorder. Any other nonzero format is copied
				// as-is and taken to be NV21.
				if (mediaC!=MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) outBuf.get(yuvNV21);
				else
				{
					outBuf.get(yuvI420);
					convertI420toNV21(yuvNV21,yuvI420,mediaW,mediaH);
				}
				//convert and render
				inAllocation.copyFrom(yuvNV21);
				yuvToRgbIntrinsic.forEach(outAllocation);
				int w=bmOut.getWidth();
				int h=bmOut.getHeight();
				int sw=sc.getWidth();
				int sh=sc.getHeight();
				// Compares aspect ratios by cross-multiplying, and the added half divisor rounds
				// to nearest. Example: bitmap 640x480 on a 1080x1920 surface gives 1228800 not
				// below 518400, so nh=(518400+320)/640=810 and drect becomes (0,555,1080,1365).
				if ((sh*w)<(sw*h))
				{
					int nw = ((sh*w) + (h/2))/h;
					drect.set((sw-nw)/2,0,(sw+nw)/2,sh);
				}
				else
				{
					int nh = ((sw*h) + (w/2))/w;
					drect.set(0,(sh-nh)/2,sw,(sh+nh)/2);
				}
				sc.drawBitmap(bmOut,null,drect,null); //auto scale
			}
			finally
			{
				// unlocked even when reading or converting the frame fails
				surfaceHolder.unlockCanvasAndPost(sc);
			}

			// Released with render false, because the frame was already drawn through the canvas.
			dec.releaseOutputBuffer(sbid,false);

			pktcnt++;
			tproc+=System.currentTimeMillis()-tbegproc;
		}
		else
		if (sbid==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
		{
			MediaFormat omf = dec.getOutputFormat();
			vmlog(String.format("vpx decoder output changed %s",omf.toString()));
			dec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
			mediaW = omf.getInteger("width");
			mediaH = omf.getInteger("height");
			mediaC = omf.getInteger("color-format");
			// Both buffers get w*h*3/2 bytes, matching the allocation made in prepareScript.
			yuvI420 = new byte[(mediaW*mediaH*3)/2];
			yuvNV21 = new byte[(mediaW*mediaH*3)/2];
			prepareScript(mediaW,mediaH);
		}
		else
		if (sbid==MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
		{
			vmlog("vpx decoder output buffers changed");
			dec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
		}
		if (inBid<0)
		{
			inBid = dec.dequeueInputBuffer(0);
			// If no input buffer is free, this packet's payload is dropped.
			if (inBid<0) return;

			inBuf=dec.getInputBuffer(inBid);
		}
		inBuf.put(dat,ofs,len);
		if (m!=0)
		{
			// The marker bit ends the frame; the filled length is queued with presentation time 0,
			// and a new buffer is opened for the next packet.
			dec.queueInputBuffer(inBid,0,inBuf.position(),0,0);
			inBid = -1;
		}
	}

	/**
	 * The source has the Y plane, then U at w*h, then V at 5/4*w*h. The output keeps Y and
	 * interleaves V and U, one byte from each.
	 */
	private void convertI420toNV21(byte[] dst, byte[] src, int w, int h) {

		System.arraycopy(src,0,dst,0,w*h);
		// Example for 4x2: Y fills bytes 0 to 7, U starts at 8, V starts at 10, and the loop
		// writes two V,U pairs at 8 to 11.
		int v0 = (w*5*h)/4;
		int u0 = (w*4*h)/4;
		for (int i=(w*h)/4, di=w*h; i>0; i--) {
			dst[di++] = src[v0++];
			dst[di++] = src[u0++];
		}
	}

	private static void vmlog(String s)
	{
		VMLog.log(s);
	}
}
