package eu.obdenex.talk.dialog;

import eu.obdenex.talk.UserAgentProfile;
import eu.obdenex.talk.VmobCallLog;
import eu.obdenex.talk.message.SipMessage;
import eu.obdenex.talk.provider.SipProvider;

/**
 * Wraps an InviteDialog and keeps the call log up to date.
 */

public class Call implements InviteDialogListener {
  
	/** listener of this */
	public CallListener listener;
	/** reference to user profile */
	private UserAgentProfile user_profile;
	/**
	 * Callbacks from any dialog other than this one are ignored. That covers a dialog that call()
	 * replaced or that reject() or halt() dropped.
	 */
	protected InviteDialog dialog;
  /** current sip provider */
  protected SipProvider sip_provider;
  /** reference to update calling stats */
  public VmobCallLog log;
  /** true if call is answered, false during signaling */
  public boolean inProgress;
	
	
	// CONSTRUCTORS
	
	/** Creates the call */
	public Call(CallListener listener, SipProvider provider, UserAgentProfile the_user_profile, SipMessage invite) {
		sip_provider = provider;
		this.listener = listener;
		user_profile = the_user_profile;
		// A non-null invite makes this an incoming call. With null, the dialog is a placeholder
		// until call() replaces it.
		dialog = new InviteDialog(sip_provider, this, user_profile, invite);
	    log = new VmobCallLog();
	    log.timestamp = System.currentTimeMillis();
	    log.local = user_profile.username;
	    if (invite != null) {
	      log.incoming = true;
	      // For incoming calls, the remote party is the user part of the From header.
	      log.remote = invite.getFromHeader().getUsername();
	    }
	}

	
	// SETTERS
	
	/**
	 * Sets the SIP provider.
	 * @param provider the SIP provider to be set
	 */
	public void setProvider(SipProvider provider) {
		sip_provider = provider;
		if (dialog != null) dialog.setProvider(provider);
	}
	
	
	// PUBLIC METHODS
	
	public void halt() {
		if (dialog != null) {
			// Clearing the listener and dialog here means no further events are reported.
			dialog.halt(); dialog = null;
		}
		sip_provider = null;
		listener = null;
		user_profile = null;
	}
	
	/**
	* Calls to the specified target.
	* @param target The sip to call, containing '@'
	* @param body The body of the message
	*/
	public void call(String target, String body) {
		log.remote = target.substring(0, target.indexOf('@'));
	    log.timestamp = System.currentTimeMillis();
		dialog = new InviteDialog(sip_provider, this, user_profile, null);
		dialog.invite(target, body);
	}

	/**
	* Updates the parameters (i.e. hold, unhold) with a re-INVITE.
	* @param body The body (NULL if no body will be provided)
	*/
	public void update(String body) {
		if (dialog != null) dialog.reinvite(body);
	}

	/** signals ringing to the caller */
	public void ring(String body) {
		if (dialog != null) {
			dialog.ring(body);
		}
	}
	
	/**
	* Accepts the call.
	* @param body The body (NULL if no body will be provided)
	*/
	public void accept(String body) {
		// The timestamp moves to answer time only once, so the duration counts talk time, not
		// ringing.
		if (!inProgress) {
			inProgress = true;
			log.timestamp = System.currentTimeMillis();
		}
		// inProgress is set even when no provider is present. In that case nothing is sent.
		if (dialog != null) {
			if (sip_provider != null) {
				dialog.accept(sip_provider.getContact(), body);
			}
		}
	}

	/** ends the call w/ BYE, Forbid or CANCEL */
	public void reject() {
		if (dialog != null) {
			if (inProgress) {
			    // The duration is truncated to whole seconds. For example, 61999 ms logs 61.
			    log.duration = (int)((System.currentTimeMillis() - log.timestamp) / 1000);
				dialog.bye();
			  } else {
				// Before the answer, an incoming call is refused with forbid and an outgoing one
				// is cancelled.
				if (log.incoming) {
					dialog.forbid();
				} else {
					dialog.cancel();
				}
			  }
			// Once dropped, later requests are no-ops and late dialog events are ignored.
			dialog = null;
		}
	}
	
	/** refuse the call w/ the given response code */
	public void refuse(int code) {
		if (dialog != null) {
			dialog.respond(code, null, null);
		}
	}

	
	// InviteDialogListener
	
	public void onDlgReInvite(InviteDialog dialog, SipMessage re_invite) {
		if (dialog != this.dialog) return;
		if (listener != null) listener.onCallModifying(this, re_invite);
	}
	
	public void onDlgInviteProvisionalResponse(InviteDialog dialog, int code, String reason, String body, SipMessage resp) {
		if (dialog != this.dialog) return;
		if (listener == null) return;
		// Provisional codes other than 180 and 183 are not reported.
		if (code == 180) {
			listener.onCallRinging(this, resp);
		} else if (code == 183) {
			listener.onCallProgress(this, resp);
		}
	}
	
	public void onDlgInviteSuccessResponse(InviteDialog dialog, int code, String reason, String body, SipMessage resp) {
		if (dialog != this.dialog) return;
		if (!inProgress) {
			inProgress = true;
			log.timestamp = System.currentTimeMillis();
		}
		if (listener != null) listener.onCallAccepted(this, resp);
	}

	public void onDlgInviteFailureResponse(InviteDialog dialog, int code, String reason, SipMessage resp) {
		if (dialog != this.dialog) return;
		if (listener != null) listener.onCallRefused(this, code, reason, resp);
	}
	
	public void onDlgReInviteFailureResponse(InviteDialog dialog, int code, String reason, SipMessage resp) {
		if (dialog != this.dialog) return;
		if (listener != null) listener.onHoldRefused(this, reason, resp);
	}

	public void onDlgTimeout(InviteDialog dialog) {
		if (dialog != this.dialog) return;
		if (listener != null) listener.onCallTimeout(this);
	}
	
	public void onDlgHoldTimeout(InviteDialog dialog) {
		if (dialog != this.dialog) return;
		if (listener != null) listener.onHoldTimeout(this);
	}
	
	public void onDlgAck(InviteDialog dialog, SipMessage ack) {
		if (dialog != this.dialog) return;
		if (listener != null) listener.onCallConfirmed(this, ack);
	}
	
	public void onDlgAckTimeout(InviteDialog dialog) {
		if (dialog != this.dialog) return;
		if (listener != null) listener.onCallConfirmTout(this);
	}

	public void onDlgCancel(InviteDialog dialog, SipMessage cancel) {
		if (dialog != this.dialog) return;
		// A caller's CANCEL marks the call as missed in the log.
		log.missed = true;
		if (listener != null) listener.onCallCanceling(this, cancel);
	}
	
	public void onDlgBye(InviteDialog dialog, SipMessage bye) {
		if (dialog != this.dialog) return;
	    log.duration = (int)((System.currentTimeMillis() - log.timestamp) / 1000);
		if (listener != null) listener.onCallClosing(this, bye);
	}
	
}
