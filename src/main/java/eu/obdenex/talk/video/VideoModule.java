/*
 * Owns the video parts of a call: one VideoProvider socket shared by an optional VideoReceiver and
 * VideoTransmiter, created or released to match a mode bit mask where 1 is receive and 2 is send.
 * update() derives that mask from the negotiated SDP media, writes the direction and local port
 * back, and passes on the codec and remote address. When receiving without sending, a timer pushes
 * empty RTP packets through the provider; the timer is stopped before a transmiter is created.
 * release() tears down the timer, the transmiter, the receiver and then the socket.
 */
package eu.obdenex.talk.video;

import android.content.Context;
import android.view.SurfaceHolder;

import eu.obdenex.talk.RtpSocket;
import eu.obdenex.talk.SdpMedia;
import eu.obdenex.talk.VMLog;

import java.util.Timer;
import java.util.TimerTask;

public class VideoModule
{
	/**
	 * Fixed frame size that VP8Encoder.open() configures the encoder with.
	 */
	public static final int videoWidth = 480;
	public static final int videoHeight = 640;

	private Context context;
	private Timer tickTimer;
	private VideoTransmiter transmiter;
	private VideoReceiver receiver;
	private VideoProvider provider;

	// mode flags:
	// 0    : disabled
	// 1    : receiving
	// 2    : sending
	// 3    : send+receive
	//
	public VideoModule(Context cx, int mode)
	{
		this.context = cx;
		this.tickTimer = null;
		// The provider comes first so both parts share its socket; if the socket fails to open,
		// they are built with a null provider.
		if (mode != 0) {
			provider_create();
			if ((mode & 1) != 0) receiver_create();
			if ((mode & 2) != 0) transmiter_create();
		}
	}
	/**
	 * Unlike the constructor, this releases parts whose bit is clear; mode 0 also closes the
	 * socket.
	 */
	public void setMode(int mode) {
		if (mode == 0) {
			release();
		} else {
			provider_create();
			if ((mode & 1) != 0) {
				receiver_create();
			} else {
				receiver_release();
			}
			if ((mode & 2) != 0) {
				stopTicks();
				transmiter_create();
			} else {
				transmiter_release();
			}
		}
	}
	/**
	 * Reports 0 whenever the provider is missing, even if a part exists.
	 */
	public int getMode() {
		int mode = 0;
		if (provider != null) {
			if (transmiter != null) mode |= 2;
			if (receiver != null) mode |= 1;
		}
		return mode;
	}
	private void provider_create() {
		if (provider != null) return;
		RtpSocket s = new RtpSocket();
		String err = s.open(1500);
		if (err != null) {
			vmlog(String.format("video socket err %s", err));
			return;
		}
		provider = new VideoProvider(s);
	}
	private void receiver_create() {
		if (receiver != null) return;
		receiver = new VideoReceiver(context, provider);
	}
	private void transmiter_create() {
		if (transmiter != null) return;
		transmiter = new VideoTransmiter(provider);
	}
	/**
	 * Returns the local direction applied, or 0 when the socket could not be opened; it also
	 * writes the direction and local port back into vsdp.
	 */
	public int update(SdpMedia vsdp, boolean remote_hold) {
		int sendrecv = vsdp.getSendRecv();
		if (vsdp == null || vsdp.port == 0 || vsdp.sel_codec == null) {
			sendrecv = SdpMedia.INACTIVE;  // disable
		} else {
			// vsdp.port != 0
			// vsdp.sel_codec != null
			if (vsdp.raddr == null) sendrecv = sendrecv & ~1;   // no remote address: clear the receive flag
			// remote_hold is not used
		}
		// swap the send-only and receive-only values
		if (sendrecv == SdpMedia.SENDONLY) {
			sendrecv = SdpMedia.RECVONLY;
		} else if (sendrecv == SdpMedia.RECVONLY) {
			sendrecv = SdpMedia.SENDONLY;
		}
		vsdp.setSendRecv(sendrecv);

		if (sendrecv == SdpMedia.INACTIVE) {
			// release all
			release();
			// Port 0 marks the media stream as disabled in the SDP.
			vsdp.port = 0;
		} else {
			// activate according to flags
			provider_create();
			if (provider == null) {
				// without a video socket the stream stays disabled
				vsdp.setSendRecv(SdpMedia.INACTIVE);
				vsdp.port = 0;
				return 0;
			}
			vsdp.port = provider.getLocalPort();

			if ((sendrecv & 1) != 0) {
				// receiving
				receiver_create();
			} else {
				receiver_release();
			}

			if ((sendrecv & 2) != 0) {
				// sending
				stopTicks();
				transmiter_create();
				// When sending, the codec and remote go to the transmiter; otherwise they are set
				// on the provider directly, so the tick packets carry the payload type and reach
				// the destination.
				transmiter.setCodec(vsdp.sel_codec.code);
				transmiter.setRemote(vsdp.raddr, vsdp.rport);
			} else {
				transmiter_release();
				provider.setCodec(vsdp.sel_codec.code);
				provider.setRemote(vsdp.raddr, vsdp.rport);
				startTicks();
			}
		}

		return sendrecv;
	}
	public int getLocalPort() {
		if (provider != null) {
			return provider.getLocalPort();
		} else {
			vmlog("video get port, but provider null");
			return 0;
		}
	}
	public void setCodec(int code) {
		if (transmiter != null) {
			transmiter.setCodec(code);
		} else {
			vmlog("video set codec, but transmiter null");
		}
	}
	public void setRemote(String raddr, int rport) {
		if (transmiter != null) {
			transmiter.setRemote(raddr, rport);
		} else {
			vmlog("video set remote, but transmiter null");
		}
	}
	public void videoSurface(SurfaceHolder h, int w, int n) {
		if (receiver != null) {
			receiver.videoSurface(h, w, n);
		} else {
			vmlog("video video surface, but receiver null");
		}
	}
	public void previewSurface(SurfaceHolder h, int w, int r, int n) {
		if (transmiter != null) {
			transmiter.previewSurface(h, w, r, n);
		} else {
			vmlog("video preview surface, but transmiter null");
		}
	}
	public void switchCamera() {
		if (transmiter != null) {
			transmiter.camera_switch();
		} else {
			vmlog("video switchCamera, but transmiter null");
		}
	}
	public void release()
	{
		// Ticks stop first and the socket closes last, after every part that uses it.
		stopTicks();
		transmiter_release();
		receiver_release();
		provider_release();
		vmlog("video released");
	}
	private void transmiter_release() {
		if (transmiter != null) {
			transmiter.release();
			transmiter = null;
		}
	}
	private void receiver_release() {
		if (receiver != null) {
			receiver.release();
			receiver = null;
		}
	}
	private void provider_release() {
		if (provider != null) {
			provider.release();
			provider = null;
		}
	}
	/**
	 * Does nothing if a timer already runs. The first tick fires after 100 ms, then one
	 * header-only packet (length 0, no marker) goes out each second on the timer thread.
	 */
	private void startTicks() {
		if (tickTimer != null) return;
		tickTimer = new Timer();
		tickTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (provider != null)
					provider.send(null, 0, (byte)0);
			}
		}, 100, 1000);
	}
	private void stopTicks() {
		if (tickTimer != null) {
			tickTimer.cancel();
			tickTimer = null;
		}
	}
	private static void vmlog(String m)
	{
		VMLog.log(m);
	}
}
