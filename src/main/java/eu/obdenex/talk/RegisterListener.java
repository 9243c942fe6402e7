/*
 * Receives RegisterAgent outcomes as SIP status codes, 200 meaning success.
 */
package eu.obdenex.talk;

public interface RegisterListener {
	void RegisterState(int state,String reason);
	void UnregisterState(int state);
}
