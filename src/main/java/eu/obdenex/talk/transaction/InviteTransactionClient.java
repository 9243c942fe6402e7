/*
 * Drives the client side of an INVITE transaction. The base constructor copies the request into
 * retxData, and the base timers resend it until the first response arrives; that response stops
 * those timers and sets status to proceeding. Provisional responses above 100 go to the listener.
 * The first final response sets completed, starts timerFin, sends its own ACK for codes of 300 and
 * up, notifies the listener and then drops it. Later final responses only resend the stored ACK.
 */
package eu.obdenex.talk.transaction;

import eu.obdenex.talk.message.MessageFactory;
import eu.obdenex.talk.message.SipMessage;
import eu.obdenex.talk.provider.SipProvider;

public class InviteTransactionClient extends Transaction
{
	private SipMessage reqMsg;
	private String ackString;

	public InviteTransactionClient(SipProvider sipp, SipMessage req_msg, TransactionListener tra_listener)
	{
		super(sipp, req_msg, tra_listener, true);
		reqMsg = req_msg;
	}

	public void onReceivedMessage(SipProvider sipp, SipMessage resp_msg)
	{
		if (!resp_msg.isResponse())
			return;
		int resp_code = resp_msg.getStatusLine().getCode();
		// stop timer
		// Locked like onTimeout, so a retransmission running meanwhile can't restart the timer.
		synchronized (this)
		{
			if (status < Transaction.STATE_PROCEEDING)
			{
				timerRetx.stop();
				timerTout.stop();
				status = Transaction.STATE_PROCEEDING;
			}
		}
		// provisional (1xx) response
		if (resp_code < 200)
		{
			//notify user agent
			if (status < Transaction.STATE_COMPLETED && resp_code > 100)
			{
				if (listener != null)
				{
					listener.onTransProvisionalResponse(this, resp_msg); //notify
				}
			}
			return;
		}
		// final response
		if (status < Transaction.STATE_COMPLETED)
		{
			// set timer
			status = Transaction.STATE_COMPLETED;
			timerFin.start(Transaction.transaction_timeout);
			if (resp_code >= 300)
			{
				// for >=300 responses: send ack
				String non2xxAck = MessageFactory.createNon2xxAckRequest(sipp, reqMsg, resp_msg).toString();
				// Kept so that each retransmitted final response gets the same ACK again.
				ackString = non2xxAck;
				sipp.sendMessage(non2xxAck);
				//notify user
				if (listener != null)
				{
					listener.onTransFailureResponse(this, resp_msg); //notify
				}
			}
			else
			{
				if (listener != null)
				{
					listener.onTransSuccessResponse(this, resp_msg); //notify
				}
			}
			// dereference listener
			listener = null;
		}
		// re-send ack
		else
		{
			// After a 2xx this is still null unless ack was called, so retransmitted 2xx responses
			// are then ignored.
			if (ackString != null)
			{
				sipp.sendMessage(ackString);
			}
		}
	}

	public void stopRetx()
	{
		timerRetx.stop();
	}

	/**
	 * Sends resp_msg verbatim and keeps it as the ACK to resend when a final response is
	 * retransmitted.
	 */
	public void ack(SipMessage resp_msg)
	{
		String ack = resp_msg.toString();
		ackString = ack;
		sip_provider.sendMessage(ack);
	}
}
