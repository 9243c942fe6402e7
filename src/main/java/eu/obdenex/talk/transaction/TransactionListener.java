/*
 * Callbacks a transaction makes for provisional responses above 100, for 2xx and for 300-and-up
 * final responses, and when its timeout expires.
 */
package eu.obdenex.talk.transaction;

import eu.obdenex.talk.message.SipMessage;

public interface TransactionListener
{
	public void onTransProvisionalResponse(Transaction transaction,SipMessage resp);

	public void onTransSuccessResponse(Transaction transaction,SipMessage resp);

	public void onTransFailureResponse(Transaction transaction,SipMessage resp);

	void onTransTimeout(Transaction transaction);
}
