/*
 * Serves as the shared base of the transaction kinds. It registers itself with the provider under
 * the request's transaction id and holds the listener, the text to retransmit and three timers,
 * all of which report to the synchronized onTimeout. timerRetx resends retxData, timerTout tells
 * the listener about the timeout and terminates, and timerFin only terminates. terminate stops
 * every timer and unregisters from the provider. Subclasses move status and decide which timers
 * run.
 */
package eu.obdenex.talk.transaction;

import eu.obdenex.talk.message.SipMessage;
import eu.obdenex.talk.provider.SipProvider;
import eu.obdenex.talk.provider.SipProviderListener;
import eu.obdenex.talk.provider.TransactionIdentifier;
import eu.obdenex.talk.vmTimer;
import eu.obdenex.talk.vmTimerListener;

public abstract class Transaction implements SipProviderListener, vmTimerListener
{
	public static final long transaction_timeout    = 32000L;
	public static final long retransmission_timeout = 1000L;
	public static final long max_retransmission_timeout = 4000L;
	public static final long clearing_timeout = 5000L;

	protected SipProvider sip_provider;
	private TransactionIdentifier transaction_id;
	protected TransactionListener listener;
	protected String retxData;
	/**
	 * Delay before the next resend; it is doubled after each UDP resend and capped at
	 * max_retransmission_timeout.
	 */
	protected long retxIntv;
	protected boolean udp;

	protected vmTimer timerRetx = new vmTimer(this);
	protected vmTimer timerTout = new vmTimer(this);
	protected vmTimer timerFin  = new vmTimer(this);
	
	/**
	 * A new transaction starts in trying, so subclass checks treat it as already started.
	 */
	protected int status = Transaction.STATE_TRYING;
	
	/**
	 * Subclasses compare these values with < and >=, so their numeric order has to follow the life
	 * cycle order.
	 */
	static final int STATE_IDLE = 0;
	static final int STATE_WAITING = 1;
	static final int STATE_TRYING = 2;
	static final int STATE_PROCEEDING = 3;
	static final int STATE_COMPLETED = 4;
	static final int STATE_CONFIRMED = 5; //Can be only for server
	static final int STATE_TERMINATED = 7;
	
	protected Transaction(SipProvider sip_provider, SipMessage req_msg, TransactionListener listener, boolean makeRetxData)
	{
		this.sip_provider = sip_provider;
		this.listener = listener;
		this.transaction_id = req_msg.getTransactionId();
		if (this.sip_provider != null)
		{
			this.sip_provider.addSipProviderListener(transaction_id, this);
			// protocol 0 is UDP
			this.udp = (this.sip_provider.getProto()==0);
		}
		else this.udp = true;
		// Only the client kinds pass true; servers fill retxData from respond.
		if (makeRetxData) this.retxData = req_msg.toString();
		this.retxIntv = Transaction.retransmission_timeout;
	}

	public void terminate()
	{
		if (timerRetx != null) timerRetx.stop();
		if (timerTout != null) timerTout.stop();
		if (timerFin != null) timerFin.stop();

		if (sip_provider != null) sip_provider.removeSipProviderListener(transaction_id);
	}
	
	@Override
	public void onHalting(SipProvider sipp)
	{
		terminate();
	}

	@Override
	public abstract void onReceivedMessage(SipProvider sip_provider, SipMessage msg);
	
	public void sendRequest()
	{
		// Without a provider no timer starts, so the listener never gets a timeout.
		if (sip_provider == null) return;

		//prepare resend
		timerRetx.start(0);
		timerTout.start(Transaction.transaction_timeout);
	}

	@Override
	public synchronized void onTimeout(vmTimer timer)
	{
		//resend
		if (timer == timerRetx)
		{
			if (sip_provider != null && retxData != null)
			{
				sip_provider.sendMessage(retxData);
				if (udp)
				{
					// Example on UDP: the first send happens at start(0), and later delays run
					// 1000, 2000, 4000, 4000, because retxIntv goes from 1000 to 2000 to 4000 to
					// 8000, and 8000 is capped back to 4000. Without UDP the timer is not
					// restarted, so the text goes out only once.
					timerRetx.start(retxIntv);
					retxIntv *= 2;
					if (retxIntv > Transaction.max_retransmission_timeout)
						retxIntv = Transaction.max_retransmission_timeout;
				}
			}
			return;
		}
		
		//termination
		if (timer == timerTout)
		{
			// The listener hears of the timeout before terminate unregisters the transaction.
			if (listener != null)
			{
				listener.onTransTimeout(this);
			}
			terminate();
			return;
		}
		if (timer == timerFin)
		{
			terminate();
			return;
		}
	}
}
