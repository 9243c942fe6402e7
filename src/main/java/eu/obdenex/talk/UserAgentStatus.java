/*
 * Plain snapshot filled by UserAgent.getStatus for display.
 */
package eu.obdenex.talk;

public class UserAgentStatus {
	int		state;
	int		ticks;
	boolean		held;
	boolean		muted;
	boolean		speaker;
	String	dialed;
	String	name;
}
