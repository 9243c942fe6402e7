/*
 * Keys a listener by method string, the last lookup SipProvider tries.
 */
package eu.obdenex.talk.provider;

public class MethodIdentifier extends Identifier {
	public MethodIdentifier (String s) {
		super (s);
	}

	public MethodIdentifier (MethodIdentifier m_id) {
		super (m_id);
	}

}
