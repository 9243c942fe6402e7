/*
 * Checkbox preference restyled on every bind: the title gets white 20sp text with a small left
 * inset, and the app's own checkbox drawable replaces the default. dp delegates to the owning
 * PrefActivity, so the preference must be built with that activity.
 */
package eu.obdenex.talk.preferences;

import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import eu.obdenex.talk.PrefActivity;
import eu.obdenex.talk.R;
import eu.obdenex.talk.VMLog;

public class VmobCheckBoxPreference extends CheckBoxPreference {
	PrefActivity activity;
	protected final static int WRAP = -2, MATCH = -1;
	
	public VmobCheckBoxPreference (PrefActivity pactivity) {
		super (pactivity);
		activity = pactivity;
	}

	int dp (int x) {
		return activity.dp (x);
	}
	
	@Override
	protected void onBindView (View view) {		
		TextView tv = (TextView) view.findViewById (android.R.id.title);
		tv.setPadding(dp (6), 0, 0, 0);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(20);
		CheckBox cb = (CheckBox) view.findViewById (android.R.id.checkbox);
		// The checkbox is styled only when the bound layout contains one.
		if (cb != null) {
			cb.setButtonDrawable(R.drawable.checkbutton);
		}
		
		super.onBindView(view);
	}
	
    /**
     * Log a short message.
     * @param s the message
     */
    private static void vmlog(String s) {
    	VMLog.log(s);
    }
	
}
