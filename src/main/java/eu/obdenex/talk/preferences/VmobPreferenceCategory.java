/*
 * Category header built by hand instead of inflated: a black vertical layout holding only a white
 * 14sp title. Creating each header also clears the parent list's padding and paints it with the
 * same opaque colour AboutActivity uses.
 */
package eu.obdenex.talk.preferences;

import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.obdenex.talk.PrefActivity;

public class VmobPreferenceCategory extends PreferenceCategory {
	PrefActivity activity;
	
	int dp (int x) {
		return activity.dp (x);
	}
	
	public VmobPreferenceCategory (PrefActivity pactivity) {
		super (pactivity);
		activity = pactivity;
	}
	
	@Override
	protected View onCreateView (ViewGroup parent) {
		parent.setPadding(0, 0, 0, 0);
		parent.setBackgroundColor (0xff3e87be);
				
		LinearLayout layout = new LinearLayout (activity);
		layout.setId(android.R.id.widget_frame);
		layout.setOrientation (LinearLayout.VERTICAL);
		layout.setBackgroundColor (Color.BLACK);
		layout.setPadding (dp (6), 0, 0, 0);
		
		TextView title = new TextView (activity);
		// The standard title id lets the base Preference binding find this view and put the
		// category title into it.
		title.setId(android.R.id.title);
		title.setTextColor (Color.WHITE);
		title.setTextSize(14);
		layout.addView(title);
		
		return layout;
	}
}
