/*
 * Runs a non-INVITE client transaction. The base timers send and resend the request, and on UDP
 * any 1xx resets the resend interval to the cap. Provisional responses above 100 go to the
 * listener, and each final response is reported as success (below 300) or failure and then
 * terminates the transaction.
 */
package eu.obdenex.talk.transaction;

import eu.obdenex.talk.message.SipMessage;
import eu.obdenex.talk.provider.SipProvider;

public class TransactionClient extends Transaction
{
	public TransactionClient(SipProvider sip_provider, SipMessage req_msg, TransactionListener tra_listener)
	{
		super(sip_provider, req_msg, tra_listener, true);
	}
	
	public void onReceivedMessage(SipProvider sipp, SipMessage resp_msg)
	{
		if (!resp_msg.isResponse()) return;

		int resp_code = resp_msg.getStatusLine().getCode();
		
		//udp retransmissions
		if (resp_code<200)
		{
			if (udp)
			{
				// Example: after a 180 on UDP the next resend waits max_retransmission_timeout and
				// stays at that interval; timerTout keeps running.
				retxIntv = Transaction.max_retransmission_timeout;
				timerRetx.start(retxIntv);
			}
		}
		
		if (resp_code > 100 && resp_code < 200)
		{
			if (listener != null)
			{
				listener.onTransProvisionalResponse(this, resp_msg); //notify
			}
			return;
		}
		else if (resp_code >= 200)
		{
			if (listener != null)
			{
				if (resp_code < 300)
				{
					listener.onTransSuccessResponse(this, resp_msg); //notify
				}
				else
				{
					listener.onTransFailureResponse(this, resp_msg); //notify
				}
			}
			terminate();
		}
	}
}
