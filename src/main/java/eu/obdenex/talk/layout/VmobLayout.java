/*
 * Base for the app's full-screen LinearLayout screens, keeping the owning activity and a set of
 * window flags chosen by the subclass. onPush adds those flags to the activity window and onPop
 * clears them, so a screen's window behaviour lasts only between those two calls, which must be
 * made in pairs.
 */
package eu.obdenex.talk.layout;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import eu.obdenex.talk.MainActivity;
import eu.obdenex.talk.VMLog;

//-----------------------------------------------------------------------------
public class VmobLayout extends LinearLayout {
//-----------------------------------------------------------------------------
	protected static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
	protected static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

	protected MainActivity activity;
	private int layoutWinFlags;
	
	//-----------------------------------------------------------------------------
	protected final int dp(int d) { return activity.dp(d); };
	//-----------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------
	protected VmobLayout(MainActivity activity, int layoutWinFlags) {
	//-----------------------------------------------------------------------------
		super(activity);
		this.activity = activity;
		this.layoutWinFlags = layoutWinFlags;
	}

	//-----------------------------------------------------------------------------
	public void onPush() {
	//-----------------------------------------------------------------------------
		activity.getWindow().addFlags(layoutWinFlags);
	}

	//-----------------------------------------------------------------------------
	public void onPop() {
	//-----------------------------------------------------------------------------
		activity.getWindow().clearFlags(layoutWinFlags);
	}

	//-----------------------------------------------------------------------------
	protected static final void vmlog(String msg) { VMLog.log(msg); }
	//-----------------------------------------------------------------------------
}
