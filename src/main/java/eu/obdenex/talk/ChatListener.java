/*
 * Receives incoming chat text and outgoing message status from ChatAgent.
 */
package eu.obdenex.talk;

public interface ChatListener
{
	public void onChatMessage(String remote_id, String remote_msg);
	public void onChatState(int cht_id, int cht_succ, String res_msg);
}
