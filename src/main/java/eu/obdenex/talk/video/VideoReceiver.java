/*
 * Connects the provider's incoming packets to a decoder that draws on a surface. A surface with w
 * == 0 creates a VP8 decoder, registers this receiver as the listener and starts the provider
 * thread if it never ran. A null surface unregisters the listener and releases the decoders.
 */
package eu.obdenex.talk.video;

import android.content.Context;
import android.view.SurfaceHolder;

import eu.obdenex.talk.VMLog;

public class VideoReceiver implements VideoListener
{
	private Context context;
	private VP8Decoder vpxdec;
	private H264Decoder avcdec;
	private VideoProvider provider;

	public VideoReceiver(Context cx, VideoProvider vp) {
		this.context = cx;
		this.provider = vp;
	}
	public void videoSurface(SurfaceHolder h, int w, int n) {
		vmlog(String.format("video receiver surface %s %d %d", h==null? "off" : "on", w, n));
		// Calls with a surface and a nonzero w only log.
		if (h == null) {
			// video stopped
			if (provider != null) provider.setListener(null);
			decoder_release();
		} else if (w == 0) {
			// video started
			if (vpxdec != null) {
				vmlog("video receiver unexpected decoder");
				vpxdec.release();
			}

			vpxdec = new VP8Decoder(context);
			if (vpxdec.prepare(h)) {
				if (provider != null) {
					provider.setListener(this);
					// A thread can be started only once, so a later surface reuses the running
					// thread.
					if (provider.getState() == Thread.State.NEW) provider.start();
				} else {
					vmlog ("video receiver provider null");
				}
			} else {
				vmlog ("video receiver decoder prepare failed");
			}
		}
	}
    @Override
	public void onVideoData(byte[] buf, int offset, int len) {
		// read once, since the surface's removal may clear them meanwhile
		VP8Decoder v = vpxdec;
		H264Decoder a = avcdec;
		// The VP8 decoder takes precedence when both exist.
		if (v != null) {
			v.onVideoData(buf, offset, len);
		} else if (a != null) {
			a.onVideoData(buf, offset, len);
		}
	}
	public void release() {
		if (provider != null) provider.setListener(null);
		decoder_release();
		vmlog("video receiver released");
	}
	private void decoder_release() {
		if (vpxdec != null) {
			// Clearing the field first means later onVideoData calls no longer see the decoder
			// being released.
			VP8Decoder c = vpxdec;
			vpxdec = null;
			c.release();
		}
		if (avcdec != null) {
			H264Decoder c = avcdec;
			avcdec = null;
			c.release();
		}
	}
	private static void vmlog(String m) {
		VMLog.log(m);
	}
}
