/*
 * Holds gid and num, with pres starting at -1 and no view yet.
 */
package eu.obdenex.talk.layout;

import android.widget.ImageView;

public class HistoryGroup {
	public long gid;
	public String num;
	public int pres;
	public ImageView view;
	public HistoryGroup(long gid, String num) {
		this.gid = gid;
		this.num = num;
		pres = -1;
		view = null;
	}
}
