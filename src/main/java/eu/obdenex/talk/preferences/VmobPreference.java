/*
 * Plain preference whose row, once created, has its title slightly inset, coloured white and set
 * to 20sp. Insets are converted through the owning PrefActivity's dp, and WRAP and MATCH mirror
 * the platform layout constants.
 */
package eu.obdenex.talk.preferences;

import android.graphics.Color;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.obdenex.talk.PrefActivity;

public class VmobPreference extends Preference {
	PrefActivity activity;
	protected final static int WRAP = -2, MATCH = -1;
	
	public VmobPreference (PrefActivity pactivity) {
		super (pactivity);
		activity = pactivity;
	}
	
	int dp (int x) {
		return activity.dp (x);
	}
	
	@Override
	protected View onCreateView (ViewGroup parent) {
		View view = super.onCreateView(parent);
		TextView tv = (TextView) view.findViewById (android.R.id.title);
		tv.setPadding(dp (6), 0, 0, 0);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(20);
		
		return view;		
	}
}
