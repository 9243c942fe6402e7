/*
 * Receives numbered call events, an argument, number and name from UserAgent.
 */
package eu.obdenex.talk;

public interface UserAgentListener {
	public	void	updateScreen(int event, int arg, String number, String name);
}
