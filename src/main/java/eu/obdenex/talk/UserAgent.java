/*
 * Drives one SIP call at a time, outgoing or incoming, and reports each step to a listener as
 * numbered screen events. Outgoing calls build an SDP offer from the profile's codec priorities
 * and hand it to a Call. Incoming INVITEs arrive through the SipProvider listener, become a Call,
 * and wait for accept or reject. Call callbacks move the State field through CALLING, RINGING,
 * STARTED and CLOSING and set up the audio and video modules from the remote SDP. Three timers
 * share one onTimeout: rejectTimer ends unanswered incoming calls, modifyTimer declines unanswered
 * video upgrades, and screenTimer returns the agent to IDLE after an end screen.
 */
package eu.obdenex.talk;

import android.content.Context;
import android.view.SurfaceHolder;

import eu.obdenex.talk.audio.AudioModule;
import eu.obdenex.talk.audio.RTPProvider;
import eu.obdenex.talk.dialog.Call;
import eu.obdenex.talk.dialog.CallListener;
import eu.obdenex.talk.message.FromHeader;
import eu.obdenex.talk.message.SipMessage;
import eu.obdenex.talk.provider.MethodIdentifier;
import eu.obdenex.talk.provider.SipProvider;
import eu.obdenex.talk.provider.SipProviderListener;
import eu.obdenex.talk.transaction.InviteTransactionServer;
import eu.obdenex.talk.video.VideoModule;

public class UserAgent implements CallListener, vmTimerListener, SipProviderListener {

	/**
	 * Milliseconds an incoming call may ring before rejectTimer rejects it as cancelled.
	 */
	private static final int RINGING_TOUT = 30000;
	/**
	 * busy() counts every state above IDLE as busy, so CLOSING still refuses new calls until
	 * screenTimer resets State to IDLE.
	 */
	public static final int IDLE		= 0;
	public static final int CALLING	= 1;
	public static final int RINGING	= 2;
	public static final int STARTED	= 3;
	public static final int MODIFYING	= 4;
	public static final int CLOSING	= 5;

	public UserAgentProfile	user_profile;
	Context context;
	private SipProvider sip_provider;
	private SdpObject localSdp;
	private SdpObject remoteSdp;
	public	int	State; // FIXME make private

	private vmTimer	screenTimer;
	/**
	 * Delay in ms before the end screen is popped and the agent returns to IDLE; reject() sets it
	 * to 1000 for one call, and onCallEnded restores 5000 after using it.
	 */
	private int	screenTout;
	private vmTimer	modifyTimer;
	private vmTimer	rejectTimer;
	// rtp
	private AudioModule	audio;
	VideoModule video;
	/**
	 * SDP direction for the audio stream; it is reset to SENDRECV for each outgoing call and
	 * switched between SENDRECV and INACTIVE by userHold.
	 */
	int	audioMode;
	// call
	public Call call;
	public String callName;
	public String callUser;
	private String callCallee;
	// ui
	private UserAgentListener listener;

	/**
	 * Set through setBusy; it makes busy() true whatever the State, so incoming INVITEs get 486
	 * and call() does nothing.
	 */
	private boolean adminBusy;

	/**
	 * ticks counts whole seconds since the call log timestamp, and only while STARTED or CLOSING
	 * with a log present; a timestamp 65400 ms ago gives 65.
	 */
	UserAgentStatus	getStatus() {
		UserAgentStatus	status = new UserAgentStatus();
		status.state = this.State;
		status.ticks = 0;
		if (this.State == STARTED || this.State == CLOSING) {
			VmobCallLog log = getCallLog();
			if (log != null) {
				status.ticks = (int)((System.currentTimeMillis() - log.timestamp) / 1000);
			}
		}
		status.dialed = this.callUser;
		status.name   = this.callName;
		status.held = (this.audioMode == 0 || this.audioMode == 2);
		status.muted = this.muted();
		status.speaker = (this.audio != null ? this.audio.getSpeaker() : false);
		return status;
	}

	public UserAgent(Context context, UserAgentListener listener, SipProvider sip_provider, UserAgentProfile user_profile) {
		this.context = context;
		this.listener = listener;
		this.sip_provider = sip_provider;
		this.user_profile = user_profile;
		this.State = IDLE;
		// timers
		this.rejectTimer = new vmTimer(this);
		this.screenTimer = new vmTimer(this);
		this.screenTout = 5000;
		this.modifyTimer = new vmTimer(this);
		// audio
		this.audioMode = SdpMedia.SENDRECV;
	}

	/**
	 * The offer carries the local RTP port and SIP address, then the codecs in profile priority
	 * order, then telephone-event on payload 101 for DTMF events 0-15.
	 */
	private SdpObject createSdpOffer(RTPProvider provider) {
		SdpObject sdp = new SdpObject();
		sdp.addr = this.sip_provider.getAddr();
		SdpMedia media = new SdpMedia("audio");
		media.port = provider.getLocalPort();
		// Priority slots 1 to 4 are walked in order, so usePCMA 1, usePCMU 2 and useGSM 0 give
		// payloads 8, 0, then 101. A priority of 0 or above 4 never offers the codec, and when two
		// codecs share a slot only the first in GSM, PCMA, PCMU order is added.
		for (int i = 1; i <= 4; i++) {
			if (this.user_profile.useGSM == i) {
				media.addCodec(3);
				media.setRtpmap(3, "GSM/8000");
			} else if (this.user_profile.usePCMA == i) {
				media.addCodec(8);
				media.setRtpmap(8, "PCMA/8000");
			} else if (this.user_profile.usePCMU == i) {
				media.addCodec(0);
				media.setRtpmap(0, "PCMU/8000");
			}
		}
		media.addCodec(101); // telephone-event rfc2833
		media.setRtpmap(101, "telephone-event/8000");
		media.setFmtp(101, "0-15");
		sdp.addMedia(media);
		return sdp;
	}

	public boolean busy() {
		if (this.adminBusy) return true;
		return (this.State > IDLE);
	}

	/**
	 * Registers this agent for INVITE requests, which then reach onReceivedMessage.
	 */
	public void listen() {
		if (this.sip_provider != null) {
			this.sip_provider.addSipProviderListener(new MethodIdentifier("INVITE"), this);
		}
	}

	/**
	 * Tears everything down without telling the listener: timers, ringtone, media, the call and
	 * the INVITE registration. Afterwards sip_provider is null, so call() ends at once with a SIP
	 * connection error until setProvider supplies a new provider.
	 */
	public void halt() {
		this.screenTimer.stop();
		this.rejectTimer.stop();
		this.modifyTimer.stop();
		AudioModule.stopRingtone();
		if (this.video != null) {
			this.video.release();
			this.video = null;
		}
		if (this.audio != null) {
			this.audio.release();
			this.audio = null;
		}
		if (this.call != null) {
			this.call.halt();
			this.call = null;
		}
		if (this.sip_provider != null) {
			this.sip_provider.removeSipProviderListener(new MethodIdentifier("INVITE"));
			this.sip_provider = null;
		}
	}

	/**
	 * Null detaches the provider from the agent and from any call, but keeps the call. A new
	 * provider re-registers for INVITEs and, during an established call, sends a fresh offer built
	 * with the new provider's address through call.update.
	 */
	public void setProvider(SipProvider sip_provider) {
		if (sip_provider == null) {
			if (this.call != null) {
				this.call.setProvider(null);
			}
			if (this.sip_provider != null) {
				this.sip_provider.removeSipProviderListener(new MethodIdentifier("INVITE"));
				this.sip_provider = null;
			}
		} else {
			this.sip_provider = sip_provider;
			listen();
			if (this.call != null && this.State == UserAgent.STARTED) {
				this.call.setProvider(sip_provider);
				this.localSdp = createSdpOffer(this.audio.provider);
				this.call.update(this.localSdp.toString());
			}
		}
	}

	public void call(String callUser, String callName) {
		if (this.busy()) return;
		this.callUser = callUser;
		this.callName = callName;
		this.callCallee = String.format("%s@%s", callUser, this.user_profile.domain);
		this.callOutgoing();
	}

	/**
	 * Returns false without starting a call if one already exists or if SIP or RTP setup fails;
	 * those failures go through onCallEnded, so the UI sees an end event right after CALLEV_OUT.
	 */
	private boolean callOutgoing() {
		if (this.call != null) return false;
		updateScreen(RegisterService.CALLEV_OUT, 0, this.callUser, this.callName);
		if (this.sip_provider == null) {
			onCallEnded("SIP connection error", false);
			return false;
		}
		// Each outgoing call starts with two-way audio, dropping any hold left from the previous
		// call.
		this.audioMode = SdpMedia.SENDRECV;
		this.audio = new AudioModule(this.context, 3);
		if (this.audio.provider == null) {
			onCallEnded("RTP connection error", false);
			return false;
		}
		this.localSdp = createSdpOffer(this.audio.provider);
		vmlog("call outgoing");
		vmlog(this.localSdp.toString());
		this.State = CALLING;
		this.call = new Call(this, this.sip_provider, this.user_profile, null);
		this.call.call(this.callCallee, this.localSdp.toString());
		return true;
	}

	/**
	 * Acts only on an established call and only when the hold state really changes; the stored
	 * offer gets its audio direction rewritten and is sent as an update.
	 */
	public void userHold(boolean hold) {
		if (this.call == null) return;
		if (this.State != UserAgent.STARTED) return;
		if (hold) {
			if (this.audioMode == SdpMedia.INACTIVE) return;
			this.audioMode = SdpMedia.INACTIVE;
		} else {
			if (this.audioMode != SdpMedia.INACTIVE) return;
			this.audioMode = SdpMedia.SENDRECV;
		}
		this.localSdp.setSendRecv(this.audioMode);
		this.call.update(this.localSdp.toString());
	}

	public	void	mute(boolean on) {
		if (this.audio != null)
			this.audio.mute(on);
	}

	public	boolean	muted() {
		if (this.audio != null)
			return this.audio.muted();
		return false;
	}

	public	void	dtmf(char c) {
		if (this.audio != null)
			this.audio.dtmf(c);
	}

	/**
	 * The offer is rebuilt from scratch, so any earlier video line is dropped. A nonzero mode adds
	 * a VP8 stream on payload 103 at the video module's port, creating the module or changing its
	 * mode; mode 0 releases it and offers audio only. audio and call must already be set.
	 */
	public void	videoRequest(int mode) {
		vmlog(String.format("agent video request %d", mode));
		this.localSdp = createSdpOffer(this.audio.provider);
		if (mode != 0) {
			SdpMedia media = new SdpMedia("video");
			media.addCodec(103);
			media.setRtpmap(103, "VP8/90000");
			if (video == null) {
				video = new VideoModule(this.context, mode);
			} else {
				video.setMode(mode);
			}
			media.port = this.video.getLocalPort();
			this.localSdp.addMedia(media);
		} else {
			if (this.video != null) {
				this.video.release();
				this.video = null;
			}
		}
		vmlog(String.format("call update\n%s", this.localSdp.toString()));
		this.call.update(this.localSdp.toString());
	}

	public	void	videoSurface(SurfaceHolder surface, int width, int height) {
		if (this.video != null) {
			this.video.videoSurface(surface, width, height);
		} else if (surface != null) {
			vmlog("agent video surface set, but no video");
		}
	}

	public	void	previewSurface(SurfaceHolder surface, int width, int height, int rotation) {
		if (this.video != null) {
			this.video.previewSurface(surface, width, height, rotation);
		} else if (surface != null) {
			vmlog("agent preview surface set, but no video");
		}
	}

	public	void	switchCamera() {
		if (this.video != null) {
			this.video.switchCamera();
		} else {
			vmlog("agent switch camera, but no video");
		}
	}

	public void onCallRinging(Call call, SipMessage msg) {
		this.audio.startRingback();
		updateScreen(RegisterService.CALLEV_RING, 0, this.callUser, this.callName);
	}

	/**
	 * Early media: a progress response whose SDP parses and has the 2 bit set in its audio mode
	 * stops ringback and starts audio with mode 1. A missing body, a parse error or a mode without
	 * that bit leaves ringback running.
	 */
	public void onCallProgress(Call call, SipMessage msg) {
		if (msg.body == null) {
			vmlog(String.format("agent on 183, but no body"));
			return;
		}
		vmlog(String.format("recv answer\n%s", msg.body));
		this.remoteSdp = SdpObject.parseOffer(msg.body);
		if (this.remoteSdp.errMsg != null) {
			vmlog(String.format("agent answer %s", this.remoteSdp.errMsg));
			return;
		}
		if ((this.remoteSdp.audioMode() & 2) == 0) {
			vmlog(String.format("agent on 183, but audio mode %d", this.remoteSdp.audioMode()));
			return;
		}
		this.audio.stopRingback();
		this.audio.update(this.remoteSdp.maudio, 1);
		updateScreen(RegisterService.CALLEV_PROGRESS, 0, this.callUser, this.callName);
	}

	/**
	 * State becomes STARTED before the answer is parsed; an answer that fails to parse rejects the
	 * call and ends it with "200 " plus the parse error. The video module is kept only if the
	 * answer yields a nonzero video mode, and that mode is passed to the UI.
	 */
	public void onCallAccepted(Call call, SipMessage msg) {
		vmlog("on call accepted");
		this.State = STARTED;
		this.audio.stopRingback();
		vmlog(String.format("recv answer\n%s", msg.body));
		this.remoteSdp = SdpObject.parseOffer(msg.body);
		if (this.remoteSdp.errMsg != null) {
			vmlog(String.format("agent answer %s", this.remoteSdp.errMsg));
			call.reject();
			onCallEnded("200 " + this.remoteSdp.errMsg, false);
			return;
		}
		if (this.remoteSdp.maudio != null) {
			this.audio.update(this.remoteSdp.maudio, this.audioMode);
		} else {
			vmlog("on call accepted maudio null");
		}
		int videoMode = 0;
		if (this.video != null) {
			if (this.remoteSdp.mvideo != null) {
				videoMode = this.video.update(this.remoteSdp.mvideo, false);
			} else {
				vmlog("on call accepted mvideo null");
			}
			if (videoMode == 0) {
				this.video.release();
				this.video = null;
			}
		}
		updateScreen(RegisterService.CALLEV_ACTIVE, videoMode, callUser, callName);
	}

	/**
	 * this.call must already exist. An offer that fails to parse, or whose audio mode is not 3, is
	 * refused with 488, the call is dropped and the agent stays IDLE.
	 */
	public void onCallIncoming(SipMessage msg, String callUser, String callName) {
		this.callUser = callUser;
		this.callName = callName;
		vmlog("user agent call incoming");
		this.remoteSdp = SdpObject.parseOffer(msg.body);
		if (this.remoteSdp.errMsg != null) {
			vmlog(String.format("agent offer %s", this.remoteSdp.errMsg));
			this.call.refuse(488);
			this.call = null;
			return;
		}
		int mode = this.remoteSdp.audioMode();
		if (mode != SdpMedia.SENDRECV) {
			vmlog(String.format("agent offer %s", this.remoteSdp.errMsg));
			this.call.refuse(488);
			this.call = null;
			return;
		}
		this.call.ring(null);
		this.State = RINGING;
		AudioModule.startRingtone(this.context);
		// If the user neither accepts nor rejects, onTimeout calls reject(true) after
		// RINGING_TOUT, so the missed call is reported as cancelled.
		this.rejectTimer.start(RINGING_TOUT);
		int videoMode = 0;
		// The offered video mode reaches the UI only when the profile enables video; otherwise it
		// stays 0.
		if (this.user_profile.video)
			videoMode = this.remoteSdp.videoMode();
		updateScreen(RegisterService.CALLEV_IN, videoMode, callUser, callName);
	}

	/**
	 * The answer is the remote offer edited in place: audio starts with mode 3, video either
	 * starts or the offered video stream is marked inactive, and the contact is set to the local
	 * address. It then becomes localSdp and remoteSdp is cleared, so a second accept returns
	 * early.
	 */
	public void accept(boolean withVideo) {
		if (this.call == null) return;
		if (this.remoteSdp == null) return;
		this.rejectTimer.stop();
		AudioModule.stopRingtone();
		this.State = STARTED;
		if (this.audio == null)
			this.audio = new AudioModule(this.context, 3);
		this.audio.update(this.remoteSdp.maudio, 3);
		int videoMode = 0;
		if (withVideo) {
			if (this.video == null)
				this.video = new VideoModule(this.context, 3);
			videoMode = this.video.update(this.remoteSdp.mvideo, false);
		} else {
			if (this.remoteSdp.mvideo != null)
				this.remoteSdp.mvideo.setSendRecv(SdpMedia.INACTIVE); // for sdp return
			if (this.video != null) {
				this.video.release();
				this.video = null;
			}
		}
		this.remoteSdp.setContact(this.sip_provider.getAddr());
		this.call.accept(this.remoteSdp.toString());
		vmlog("call accept");
		vmlog(this.remoteSdp.toString());
		this.localSdp = this.remoteSdp;
		this.remoteSdp = null;
		updateScreen(RegisterService.CALLEV_ACTIVE, videoMode, this.callUser, this.callName);
	}

	/**
	 * Ends the current call locally; the shorter screenTout closes the end screen after 1 s, and
	 * cancelled is passed on to the end event.
	 */
	public void reject(boolean cancelled) {
		if (this.call == null) return;
		this.call.reject();
		this.screenTout = 1000;
		onCallEnded(null, cancelled);
	}
	
	/**
	 * Handles a re-INVITE offer. A parse error gets 488 and the call is kept. With video disabled
	 * in the profile, the offered video stream is declined before the offer is accepted.
	 */
	public void onCallModifying(Call call, SipMessage msg) {
		vmlog("agent call modifying");
		vmlog(String.format("recv offer\n%s", msg.body));
		this.remoteSdp = SdpObject.parseOffer(msg.body);
		if (this.remoteSdp.errMsg != null) {
			vmlog(String.format("agent offer %s", this.remoteSdp.errMsg));
			call.refuse(488);
			return;
		}
		SdpMedia mvideo = this.remoteSdp.mvideo;
		if (mvideo != null) {
			if (!this.user_profile.video) {
				// Port 0 marks the stream as declined in the SDP answer.
				mvideo.port = 0; // videocalls disabled
				mvideo.setSendRecv(SdpMedia.UNDEFINED);
			} else {
				// A new video offer with no video module running gets 100. The UI is asked with
				// CALLEV_VIDEO, and after 30000 ms modifyTimer rejects the video part.
				if (this.remoteSdp.videoMode() > 0 && this.video == null) {
					call.refuse(100); // videocall UI not running yet
					updateScreen(RegisterService.CALLEV_VIDEO, 1, null, null);
					this.modifyTimer.start(30000);
					return;
				}
			}
		}
		CallModifyingAccept();
	}

	/**
	 * Answers the pending offer, called from onCallModifying or from outside. Audio keeps the
	 * current hold direction; a video module is created when the offer carries video and dropped
	 * if its update returns 0. It does nothing once remoteSdp is cleared, so a late timer or a
	 * second answer has no effect.
	 */
	public void CallModifyingAccept() {
		vmlog("agent call modifying accept");
		if (this.call == null) return;
		if (this.remoteSdp == null) return;
		this.modifyTimer.stop();
		if (this.audio != null) {
			this.audio.update(this.remoteSdp.maudio, this.audioMode);
		}
		if (this.video == null && this.remoteSdp.videoMode() > 0) {
			this.video = new VideoModule(this.context, 3);
		}
		if (this.video != null) {
			if (this.video.update(this.remoteSdp.mvideo, false) == 0) {
				this.video.release();
				this.video = null;
			}
		}
		this.remoteSdp.setContact(this.sip_provider.getAddr());
		this.call.accept(this.remoteSdp.toString());
		vmlog(String.format("send answer\n%s", this.remoteSdp.toString()));
		this.localSdp = this.remoteSdp;
		this.remoteSdp = null;
		updateScreen(RegisterService.CALLEV_ACTIVE,
				(this.video != null ? this.video.getMode() : 0), this.callUser, this.callName);
	}

	/**
	 * Answers the pending offer with audio only: audio follows the current hold direction, the
	 * offered video gets port 0 and any video module is released. modifyTimer calls this when the
	 * video question is not answered in time.
	 */
	public	void	CallModifyingReject() {
		vmlog("agent call modifying reject");
		if (this.call == null) return;
		if (this.remoteSdp == null) return;
		this.modifyTimer.stop();
		if (this.audio != null) {
			this.audio.update(this.remoteSdp.maudio, this.audioMode);
		}
		if (this.remoteSdp.mvideo != null) {
			this.remoteSdp.mvideo.port = 0;
			this.remoteSdp.mvideo.setSendRecv(SdpMedia.UNDEFINED);
		}
		if (this.video != null) {
			this.video.release();
			this.video = null;
		}
		this.remoteSdp.setContact(this.sip_provider.getAddr());
		this.call.accept(this.remoteSdp.toString());
		vmlog(String.format("send answer\n%s", this.remoteSdp.toString()));
		this.localSdp = this.remoteSdp;
		this.remoteSdp = null;
		updateScreen(RegisterService.CALLEV_ACTIVE,
				(this.video != null ? this.video.getMode() : 0), this.callUser, this.callName);
	}

	/**
	 * Each call callback compares against this.call and ignores any other call, such as one that
	 * onCallEnded already detached.
	 */
	public void onCallConfirmTout(Call call) {
		if (call != this.call) return;
		call.reject();
		onCallEnded("Call Ack Timeout", false);
	}

	public void onCallRefused(Call call, int code, String reason, SipMessage msg) {
		if (call != this.call) return;
		onCallEnded(reason, false);
	}

	/**
	 * A refused hold or update ends the whole call, not only the change.
	 */
	public void onHoldRefused(Call call, String reason, SipMessage msg) {
		if (call != this.call) return;
		vmlog(String.format("on hold refused %s", reason));
		call.reject();
		onCallEnded(reason, false);
	}

	/**
	 * A remote cancel reaches the UI as a cancelled end event.
	 */
	public void onCallCanceling(Call call, SipMessage msg) {
		if (call != this.call) return;
		onCallEnded(null, true);
	}

	public void onCallClosing(Call call, SipMessage msg) {
		if (call != this.call) return;
		onCallEnded(null, false);
	}

	public void onCallConfirmed(Call call, SipMessage msg) {
	}

	public void onCallTimeout(Call call) {
		if (call != this.call) return;
		onCallEnded("Timeout", false);
	}

	public void onHoldTimeout(Call call) {
		if (call != this.call) return;
		call.reject();
		onCallEnded("Timeout", false);
	}

	/**
	 * The common end path for every call. State stays CLOSING, and so busy, until screenTimer
	 * fires after screenTout. The end event carries 1 for cancelled and puts the reason in the
	 * name slot. Clearing call.listener before dropping the reference detaches the agent from that
	 * call.
	 */
	private void onCallEnded(String msg, boolean cancelled) {
		this.State = CLOSING;
		this.rejectTimer.stop();
		this.modifyTimer.stop();
		AudioModule.stopRingtone();
		if (this.video != null) {
			this.video.release();
			this.video = null;
		}
		if (this.audio != null) {
			this.audio.release();
			this.audio = null;
		}
		// screenTout is read for this end only and then reset, so reject's 1000 ms applies once.
		this.screenTimer.start(this.screenTout);
		this.screenTout = 5000;
		updateScreen(RegisterService.CALLEV_END1, cancelled ? 1 : 0, this.callUser, msg); 
		if (this.call != null) {
			this.call.listener = null;
			this.call = null;
		}
	}

	public void onHalting(SipProvider sip_provider) {
	}

	/**
	 * One handler serves all three timers, told apart by identity: screenTimer pops the end screen
	 * and returns to IDLE, rejectTimer rejects an unanswered incoming call as cancelled, and
	 * modifyTimer declines an unanswered video upgrade.
	 */
	public	void	onTimeout(vmTimer timer) {
		if (timer == this.screenTimer) {
			updateScreen(RegisterService.CALLEV_POP1, 0, null, null);
			this.State = IDLE;
		} else if (timer == this.rejectTimer) {
			reject(true);
		} else if (timer == this.modifyTimer) {
			CallModifyingReject();
		}
	}

	public	void	updateScreen(int event, int param, String number, String name) {
		if (this.listener != null) {
			this.listener.updateScreen(event, param, number, name);
		}
	}

	public	void	setSpeaker(boolean on) {
		if (this.audio != null)
			this.audio.setSpeaker(on);
	}

	// log ----------------------------------------------------------
	private static void vmlog(String msg) {
		VMLog.log(msg);
	}

	// sip event
	public void onReceivedMessage(SipProvider sip_provider, SipMessage msg) {
		if (msg.isInvite()) {
			onInvite(sip_provider, msg);
		}
	}

	/**
	 * A busy agent answers 486 on a separate server transaction and leaves the current call alone,
	 * and an INVITE without a From header gets 400. Otherwise the caller's user name falls back to
	 * the display name and then to "". The Call is created before onCallIncoming, which needs it.
	 */
	private void onInvite(SipProvider sip_provider, SipMessage msg) {
		if (this.busy()) {
			InviteTransactionServer t = new InviteTransactionServer(sip_provider, msg, null);
			t.respond(486, msg.copyResp(486).toString());
		} else {
			FromHeader f = msg.getFromHeader();
			if (f == null) {
				vmlog("inbound call dropped, from error");
				InviteTransactionServer t = new InviteTransactionServer(sip_provider, msg, null);
				t.respond(400, msg.copyResp(400).toString());
				this.call = null;
			} else {
				String callUser = f.getUsername();
				String callName = f.getDisplayName();
				if (callUser == null) {
					callUser = callName;
					callName = null;
				}
				if (callUser == null) callUser = "";
				// drop a display name that only repeats the user name
				if (callName != null && callUser.compareTo(callName) == 0) callName = null;
				this.call = new Call(this, sip_provider, this.user_profile, msg);
				onCallIncoming(msg, callUser, callName);
			}
		}
	}

	public	void	setBusy(boolean busy) {
		this.adminBusy = busy;
	}

	/**
	 * Returns null when no call is active.
	 */
	public	VmobCallLog	getCallLog() {
		if (this.call == null) return null;
		return this.call.log;
	}

}
