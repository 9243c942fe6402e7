/*
 * Answers an INVITE request. Provisional responses are sent at once, while a final response is
 * stored for timerRetx to send and resend, with timerTout running alongside. A repeated INVITE
 * resends the latest response. An ACK in completed state stops both timers, sets confirmed and
 * starts timerFin with clearing_timeout.
 */
package eu.obdenex.talk.transaction;

import eu.obdenex.talk.message.SipMessage;
import eu.obdenex.talk.provider.SipProvider;

public class InviteTransactionServer extends Transaction
{
	public InviteTransactionServer(SipProvider sip_provider, SipMessage req_msg, TransactionListener listener)
	{
		super(sip_provider, req_msg, listener, false);
	}
	
	public void respond(int code, String resp_msg_str)
	{
		// Once a final response is set, later calls are ignored.
		if (status >= Transaction.STATE_COMPLETED) return;
		
		retxData = resp_msg_str;
		if (code < 200)
		{
			if (sip_provider != null) sip_provider.sendMessage(retxData);
		}
		else
		{
			status = Transaction.STATE_COMPLETED;
			// The final response is not sent here; it goes out from onTimeout when timerRetx
			// fires.
			timerRetx.start(0);
			timerTout.start(transaction_timeout);
		}
	}
	
	public void onReceivedMessage(SipProvider sipp, SipMessage msg)
	{
		if (status >= Transaction.STATE_CONFIRMED) return;
		
		if (!msg.isRequest()) return;
		
		String method=msg.getMethod();
		if (method.equals("INVITE"))
		{
			//resend
			if (retxData!=null) sipp.sendMessage(retxData);
		}
		else
		if (method.equals("ACK"))
		{
			if (status==Transaction.STATE_COMPLETED)
			{
				timerRetx.stop();
				timerTout.stop();
				status=Transaction.STATE_CONFIRMED;
				timerFin.start(Transaction.clearing_timeout);
			}
		}
	}

}
