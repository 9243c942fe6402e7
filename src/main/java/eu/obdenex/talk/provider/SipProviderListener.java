/*
 * Callbacks SipProvider makes on registered listeners: once on halt, and once for each dispatched
 * message.
 */
package eu.obdenex.talk.provider;

import eu.obdenex.talk.message.SipMessage;

public interface SipProviderListener {
	public void onHalting (SipProvider provider);
	public void onReceivedMessage (SipProvider provider, SipMessage msg);
}
