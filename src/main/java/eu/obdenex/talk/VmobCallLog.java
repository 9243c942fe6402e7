/*
 * Plain record of one call that VmobHistory.writeLog stores.
 */
package eu.obdenex.talk;

public class VmobCallLog {
	public String remote;
	public String local;
	public boolean incoming;
	public boolean missed;
	public int duration;
	public long timestamp;
}
