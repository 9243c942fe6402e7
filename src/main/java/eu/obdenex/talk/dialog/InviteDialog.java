/*
 * Runs one call's INVITE dialog as a state machine over the numeric state constants. Outgoing
 * INVITE, re-INVITE, CANCEL and BYE requests go out through client transactions, and incoming
 * INVITEs are answered through server transactions. Once both tags are known, the dialog registers
 * itself with the SipProvider under DialogIdentifier keys, so in-dialog requests come back through
 * onReceivedMessage. Transaction callbacks, incoming requests and the public methods all share the
 * state and are synchronized on the dialog. They move the state and then notify the
 * InviteDialogListener.
 */
package eu.obdenex.talk.dialog;

import eu.obdenex.talk.UserAgentProfile;
import eu.obdenex.talk.message.ContactHeader;
import eu.obdenex.talk.message.MessageFactory;
import eu.obdenex.talk.message.RecordRouteHeader;
import eu.obdenex.talk.message.RouteHeader;
import eu.obdenex.talk.message.SipMessage;
import eu.obdenex.talk.message.StatusLine;
import eu.obdenex.talk.provider.DialogIdentifier;
import eu.obdenex.talk.provider.SipProvider;
import eu.obdenex.talk.provider.SipProviderListener;
import eu.obdenex.talk.transaction.InviteTransactionClient;
import eu.obdenex.talk.transaction.InviteTransactionServer;
import eu.obdenex.talk.transaction.Transaction;
import eu.obdenex.talk.transaction.TransactionClient;
import eu.obdenex.talk.transaction.TransactionListener;
import eu.obdenex.talk.transaction.TransactionServer;

import java.util.Vector;

/**
 * The INVITE dialog of one call, outgoing (invite) or incoming (built with the INVITE). The state
 * changes before a listener callback fires, since the listener may call back into the dialog.
 * Every method is a no-op in a state where it does not apply.
 */
public class InviteDialog implements TransactionListener, SipProviderListener {

	/**
	 * The numeric order matters: bye() and the BYE handler treat every state from ACCEPTED (4) to
	 * REACCEPTED (8) as an established call, so a new constant placed in that range joins it.
	 */
	private static final int INIT = 0;
	private static final int INVITING = 1;
	private static final int CANCELING = 2;
	private static final int INVITED = 3;
	private static final int ACCEPTED = 4;
	private static final int CALL = 5;
	private static final int REINVITING = 6;
	private static final int REINVITED = 7;
	private static final int REACCEPTED = 8;
	private static final int CLOSE = 9;

	/**
	 * These fields are filled by invite() or the incoming-INVITE constructor. The dialog itself is
	 * handed to MessageFactory when re-INVITE, ACK and BYE requests are built.
	 */
	public SipProvider sip_provider;
	public String call_id;
	public String local_name;
	public String remote_name;
	public String local_tag;
	public String remote_tag;
	public String remote_contact;
	/**
	 * Increased before each re-INVITE and BYE, and set to the INVITE's CSeq after an authenticated
	 * retry.
	 */
	public int local_cseq;

	private InviteDialogListener listener;
	private UserAgentProfile user_profile;
	/**
	 * Null when the INVITE or 2xx carried no Record-Route. On the incoming side it keeps the
	 * received order; on the outgoing side it is reversed.
	 */
	private Vector<RouteHeader> route;
	private int state = INIT;
	/** our INVITE, kept for CANCEL and the authenticated retry */
	private SipMessage invite_req;
	/** the INVITE or re-INVITE being answered */
	private SipMessage pending;
	/**
	 * Only callbacks from this exact transaction count. After an authentication retry replaces it,
	 * late responses to the first INVITE are ignored by the t != itc checks.
	 */
	private InviteTransactionClient itc;
	/**
	 * Replaced for each incoming re-INVITE, so it always belongs to the request held in pending.
	 */
	private InviteTransactionServer its;
	/**
	 * Limits the dialog to a single credential retry, however many challenges follow.
	 */
	private boolean authTried;
	/**
	 * Key for requests carrying both tags. It is set only while registered with the provider and
	 * null after removeKeys.
	 */
	private DialogIdentifier dialog_id;
	private DialogIdentifier early_id;

	/** With a null invite only the fields are stored; with one, this is the dialog of an incoming call. */
	public InviteDialog(SipProvider p, InviteDialogListener l, UserAgentProfile up, SipMessage invite) {
		sip_provider = p;
		listener = l;
		user_profile = up;
		// Only the stored fields are set for an outgoing dialog; invite() fills the rest later.
		if (invite == null) return;
		call_id = invite.callID;
		remote_tag = invite.getFromHeader().getTag();
		// Our tag is made up here, while the caller's tag comes from its From header.
		local_tag = SipMessage.pickTag();
		remote_name = invite.getFromHeader().getValue();
		local_name = invite.getToHeader().getValue();
		setRemoteContact(invite);
		if (invite.vectRecordRoute != null) {
			route = new Vector<RouteHeader>();
			// Record-Route entries are kept in received order, as the route set for requests we
			// send.
			for (RecordRouteHeader rr : invite.vectRecordRoute) route.add(rr.copyAsRoute());
		}
		pending = invite;
		// The state must be INVITED before addKeys, which does nothing in INIT and registers the
		// early key only in INVITED.
		state = INVITED;
		its = new InviteTransactionServer(sip_provider, invite, this);
		addKeys();
	}

	public Vector<RouteHeader> getRoute() {
		return route;
	}

	/**
	 * Takes only the first Contact. A message without one leaves the previous remote contact in
	 * place.
	 */
	private void setRemoteContact(SipMessage msg) {
		if (msg.vectContact != null && msg.vectContact.size() > 0)
			remote_contact = msg.vectContact.elementAt(0).getValue();
	}

	/**
	 * An outgoing dialog reaches this only after its 2xx, once remote_tag is known.
	 */
	private void addKeys() {
		if (sip_provider == null || state == INIT || state == CLOSE) return;
		dialog_id = new DialogIdentifier(call_id, local_tag, remote_tag);
		sip_provider.addSipProviderListener(dialog_id, this);
		if (state == INVITED) {
			// a CANCEL has no To tag
			early_id = new DialogIdentifier(call_id, null, remote_tag);
			sip_provider.addSipProviderListener(early_id, this);
		}
	}

	/**
	 * Once a 2xx has been sent, a CANCEL can no longer apply, so accept() drops this key.
	 */
	private void removeEarlyKey() {
		if (sip_provider != null && early_id != null) sip_provider.removeSipProviderListener(early_id);
		early_id = null;
	}

	private void removeKeys() {
		removeEarlyKey();
		if (sip_provider != null && dialog_id != null) sip_provider.removeSipProviderListener(dialog_id);
		dialog_id = null;
	}

	/**
	 * After this, addKeys refuses to register, so a later setProvider leaves the dialog
	 * unregistered.
	 */
	private void close() {
		removeKeys();
		state = CLOSE;
	}

	/** Builds our response to the pending request. */
	private String response(int code, String contact, String body) {
		// copyResp already gives a tagless To header a random tag for codes above 100.
		SipMessage r = pending.copyResp(code);
		// Replacing it with local_tag makes every response match dialog_id; a 100 stays untagged.
		if (code > 100) r.getToHeader().setTag(local_tag);
		if (contact != null) r.setContactHeader(new ContactHeader(contact));
		if (body != null) r.setBody(body);
		return r.toString();
	}

	/**
	 * Keys are removed from the old provider before it is replaced, then added on the new one if
	 * the state allows it.
	 */
	public synchronized void setProvider(SipProvider p) {
		removeKeys();
		sip_provider = p;
		addKeys();
	}

	/**
	 * No request is sent. Dropping the listener stops further callbacks even if a transaction
	 * still reports.
	 */
	public synchronized void halt() {
		if (itc != null) itc.terminate();
		if (its != null) its.terminate();
		close();
		listener = null;
	}

	public synchronized void invite(String target, String body) {
		if (state != INIT || sip_provider == null) return;
		// The target is passed both as the request target and as the To address.
		invite_req = MessageFactory.createInviteRequest(sip_provider, user_profile.from_url, target, target,
				user_profile.from_url, sip_provider.getContact(), body);
		call_id = invite_req.callID;
		local_tag = invite_req.getFromHeader().getTag();
		local_cseq = invite_req.cseq;
		local_name = user_profile.from_url;
		remote_name = target;
		// No keys are registered yet because the remote tag is unknown; onTransSuccessResponse
		// adds them.
		state = INVITING;
		itc = new InviteTransactionClient(sip_provider, invite_req, this);
		itc.sendRequest();
	}

	public synchronized void reinvite(String body) {
		if (state != CALL || sip_provider == null) return;
		// Must come before createInvRequest, which builds the request from this dialog.
		local_cseq++;
		SipMessage req = MessageFactory.createInvRequest(this, body);
		state = REINVITING;
		itc = new InviteTransactionClient(sip_provider, req, this);
		itc.sendRequest();
	}

	/**
	 * Provisional answer, allowed only before the INVITE is accepted.
	 */
	public synchronized void ring(String body) {
		if (state != INVITED) return;
		its.respond(180, response(180, null, body));
	}

	public synchronized void accept(String contact, String body) {
		if (state != INVITED && state != REINVITED) return;
		// Must come before respond, since the early key only serves a CANCEL of an unanswered
		// INVITE.
		removeEarlyKey();
		// ACCEPTED or REACCEPTED waits for the ACK; if the server transaction times out first,
		// onTransTimeout reports onDlgAckTimeout.
		state = state == INVITED ? ACCEPTED : REACCEPTED;
		its.respond(200, response(200, contact, body));
	}

	/** Answers the pending INVITE or re-INVITE; a provisional code keeps it pending. */
	public synchronized void respond(int code, String reason, String body) {
		if (state != INVITED && state != REINVITED) return;
		// A 2xx must go through accept(), which also moves the state and drops the early key.
		if (code >= 200 && code < 300) return;
		String resp = response(code, null, body);
		// A final failure ends an initial INVITE but returns a re-INVITE to CALL. For example, 486
		// in INVITED closes the dialog, while 486 in REINVITED keeps the call; 1xx codes change
		// nothing.
		if (code >= 300) {
			if (state == INVITED) close();
			else state = CALL;
		}
		its.respond(code, resp);
	}

	public synchronized void forbid() {
		if (state == INVITED) respond(403, null, null);
	}

	/**
	 * Only an unanswered outgoing INVITE can be cancelled.
	 */
	public synchronized void cancel() {
		if (state != INVITING || sip_provider == null) return;
		state = CANCELING;
		// Retransmissions stop, but itc stays current so that its final response still arrives
		// here. A 2xx arriving in CANCELING is acknowledged and followed by a BYE.
		itc.stopRetx();
		SipMessage cancel = MessageFactory.createCancelRequest(invite_req);
		// The CANCEL transaction has no listener, so its own response is never seen by the dialog.
		new TransactionClient(sip_provider, cancel, null).sendRequest();
	}

	public synchronized void bye() {
		// Accepted in every state from ACCEPTED to REACCEPTED (4 to 8).
		if (state < ACCEPTED || state > REACCEPTED || sip_provider == null) return;
		if (its != null) its.terminate();
		close();
		// The dialog is closed first so that later callbacks are ignored, but its fields stay
		// readable for createByeRequest.
		local_cseq++;
		SipMessage bye = MessageFactory.createByeRequest(this);
		new TransactionClient(sip_provider, bye, null).sendRequest();
	}

	// TransactionListener

	public synchronized void onTransProvisionalResponse(Transaction t, SipMessage resp) {
		// Provisional responses while CANCELING are not forwarded.
		if (t != itc || (state != INVITING && state != REINVITING)) return;
		StatusLine sl = resp.getStatusLine();
		if (listener != null)
			listener.onDlgInviteProvisionalResponse(this, sl.getCode(), sl.getReason(), resp.body, resp);
	}

	public synchronized void onTransSuccessResponse(Transaction t, SipMessage resp) {
		if (t != itc) return;
		// Saved because the state becomes CALL before the branches below are decided.
		int st = state;
		if (st != INVITING && st != CANCELING && st != REINVITING) return;
		if (st != REINVITING) {
			remote_tag = resp.getToHeader().getTag();
			if (resp.vectRecordRoute != null) {
				route = new Vector<RouteHeader>();
				// Inserting at index 0 reverses the list, so Record-Route A, B becomes route B, A.
				for (RecordRouteHeader rr : resp.vectRecordRoute) route.add(0, rr.copyAsRoute());
			}
		}
		setRemoteContact(resp);
		state = CALL;
		// A re-INVITE keeps the keys it already has.
		if (st != REINVITING) addKeys();
		// Every 2xx is acknowledged, including one that arrives after a CANCEL.
		itc.ack(MessageFactory.create2xxAckRequest(this, null));
		if (st == CANCELING) {
			// The state is now CALL, which passes bye()'s check, so the call is ended without
			// telling the listener.
			bye();
			return;
		}
		StatusLine sl = resp.getStatusLine();
		if (listener != null)
			listener.onDlgInviteSuccessResponse(this, sl.getCode(), sl.getReason(), resp.body, resp);
	}

	public synchronized void onTransFailureResponse(Transaction t, SipMessage resp) {
		if (t != itc) return;
		StatusLine sl = resp.getStatusLine();
		int code = sl.getCode();
		if (state == INVITING) {
			// Requires a challenge header and an untried dialog. For example, a 407 sends the same
			// request again with CSeq 1 becoming 2, a new branch and credentials; a second 407
			// closes the dialog and reports failure.
			if ((code == 401 || code == 407) && !authTried && resp.hdrAuth != null) {
				// retry once with credentials
				authTried = true;
				invite_req.cseq++;
				invite_req.setBranch(SipMessage.pickBranch());
				invite_req.setAuth(resp.hdrAuth, user_profile.authuser, user_profile.passwd);
				local_cseq = invite_req.cseq;
				itc = new InviteTransactionClient(sip_provider, invite_req, this);
				itc.sendRequest();
				return;
			}
			close();
			if (listener != null) listener.onDlgInviteFailureResponse(this, code, sl.getReason(), resp);
		} else if (state == CANCELING) {
			close();
		} else if (state == REINVITING) {
			state = CALL;
			if (listener != null) listener.onDlgReInviteFailureResponse(this, code, sl.getReason(), resp);
		}
	}

	public synchronized void onTransTimeout(Transaction t) {
		// An INVITE or re-INVITE that got no final response in time.
		if (t == itc) {
			if (state == INVITING) {
				close();
				if (listener != null) listener.onDlgTimeout(this);
			} else if (state == CANCELING) {
				close();
			} else if (state == REINVITING) {
				state = CALL;
				if (listener != null) listener.onDlgHoldTimeout(this);
			}
		} else if (t == its && (state == ACCEPTED || state == REACCEPTED)) {
			state = CALL;
			if (listener != null) listener.onDlgAckTimeout(this);
		}
	}

	// SipProviderListener

	public void onHalting(SipProvider p) {
	}

	public synchronized void onReceivedMessage(SipProvider p, SipMessage msg) {
		// Responses arrive through the transactions, so only requests matter here.
		if (!msg.isRequest()) return;
		String method = msg.getMethod();
		if (method.equals("ACK")) {
			// Duplicate ACKs after the state returns to CALL are ignored.
			if (state != ACCEPTED && state != REACCEPTED) return;
			// the 2xx ACK has its own branch: hand it to the server transaction so it stops resending
			its.onReceivedMessage(p, msg);
			state = CALL;
			if (listener != null) listener.onDlgAck(this, msg);
		} else if (method.equals("CANCEL")) {
			// Only an INVITE that has not been answered with a 2xx can be cancelled.
			if (state != INVITED) return;
			// The 200 for the CANCEL carries local_tag, like our other responses.
			SipMessage ok = msg.copyResp(200);
			ok.getToHeader().setTag(local_tag);
			new TransactionServer(p, msg, null).respond(200, ok.toString());
			// Built while pending still holds the INVITE. The 487 closes its server transaction
			// before the listener hears of the CANCEL.
			String terminated = response(487, null, null);
			close();
			its.respond(487, terminated);
			if (listener != null) listener.onDlgCancel(this, msg);
		} else if (method.equals("INVITE")) {
			// A re-INVITE is taken only in CALL; in any other state it gets no answer here.
			if (state != CALL) return;
			pending = msg;
			setRemoteContact(msg);
			state = REINVITED;
			// A new server transaction replaces the previous one, and its answer is sent later by
			// accept or respond.
			its = new InviteTransactionServer(p, msg, this);
			if (listener != null) listener.onDlgReInvite(this, msg);
		} else if (method.equals("BYE")) {
			// A BYE is honoured in the same states as bye().
			if (state < ACCEPTED || state > REACCEPTED) return;
			new TransactionServer(p, msg, null).respond(200, msg.copyResp(200).toString());
			// A re-INVITE that is still pending is dropped without a final response.
			if (its != null) its.terminate();
			close();
			if (listener != null) listener.onDlgBye(this, msg);
		}
	}
}
