/*
 * One history group: id, number, presence state starting at -1, and last-drawn LED.
 */
package org.linphone;

import android.widget.ImageView;

public class HistoryGroup {
	public long gid;
	public String num;
	public int pres;
	public ImageView view;

	HistoryGroup(long g, String n) {
		gid = g;
		num = n;
		pres = -1;
		view = null;
	}
}
