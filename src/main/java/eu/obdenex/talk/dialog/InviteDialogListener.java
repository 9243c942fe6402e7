/*
 * Receives the events an InviteDialog reports. Each call happens while the dialog's lock is held
 * and after its state has changed, so calling back into the dialog sees the new state.
 */
package eu.obdenex.talk.dialog;

import eu.obdenex.talk.message.SipMessage;

/**
 * Events of an InviteDialog. A 2xx to a re-INVITE is reported as onDlgInviteSuccessResponse too.
 */
public interface InviteDialogListener {
	public void onDlgReInvite(InviteDialog dialog, SipMessage re_invite);

	public void onDlgInviteProvisionalResponse(InviteDialog dialog, int code, String reason, String body, SipMessage resp);

	public void onDlgInviteSuccessResponse(InviteDialog dialog, int code, String reason, String body, SipMessage resp);

	public void onDlgInviteFailureResponse(InviteDialog dialog, int code, String reason, SipMessage resp);

	public void onDlgReInviteFailureResponse(InviteDialog dialog, int code, String reason, SipMessage resp);

	public void onDlgTimeout(InviteDialog dialog);

	/**
	 * Called when a re-INVITE times out; the dialog is back in CALL.
	 */
	public void onDlgHoldTimeout(InviteDialog dialog);

	public void onDlgAck(InviteDialog dialog, SipMessage ack);

	public void onDlgAckTimeout(InviteDialog dialog);

	public void onDlgCancel(InviteDialog dialog, SipMessage cancel);

	public void onDlgBye(InviteDialog dialog, SipMessage bye);
}
