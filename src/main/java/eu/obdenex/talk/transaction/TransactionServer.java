/*
 * Answers a non-INVITE request. respond sends each response once and stores it; a final response
 * sets completed and starts timerFin, whose expiry terminates the transaction. Until then, any
 * request that arrives gets the stored response resent, and later respond calls are dropped.
 */
package eu.obdenex.talk.transaction;

import eu.obdenex.talk.message.SipMessage;
import eu.obdenex.talk.provider.SipProvider;

public class TransactionServer extends Transaction
{
	public TransactionServer(SipProvider sipp, SipMessage req_msg, TransactionListener tra_listener)
	{
		super(sipp, req_msg, tra_listener, false);
	}
	
	public void respond(int code, String resp_msg_str)
	{
		if (status >= Transaction.STATE_COMPLETED) return;
		
		retxData = resp_msg_str;
		if (sip_provider != null) sip_provider.sendMessage(retxData);
		if (code >= 200)
		{
			status = Transaction.STATE_COMPLETED;
			timerFin.start(Transaction.transaction_timeout);
		}
	}

	public void onReceivedMessage(SipProvider sipp, SipMessage msg)
	{
		if (!msg.isRequest()) return;
		//resend
		if (retxData != null) sipp.sendMessage(retxData);
	}
}
