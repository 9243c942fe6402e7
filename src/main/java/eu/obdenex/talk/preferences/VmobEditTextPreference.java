/*
 * Edit-text preference whose row is restyled once, when its view is created: title and summary get
 * a small left inset and white text, and the title is set to 20sp. Pixel sizes come from the
 * owning PrefActivity's dp.
 */
package eu.obdenex.talk.preferences;

import android.graphics.Color;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.obdenex.talk.PrefActivity;

public class VmobEditTextPreference extends EditTextPreference  {
	PrefActivity activity;
	
	public VmobEditTextPreference (PrefActivity pactivity) {
		super (pactivity);
		activity = pactivity;
	}
	
	int dp (int x) {
		return activity.dp (x);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		
		TextView tv = (TextView) view.findViewById (android.R.id.title);
		tv.setPadding(dp (6), 0, 0, 0);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(20);
		// The same variable is reused for the summary, which keeps its default text size.
		tv = (TextView) view.findViewById (android.R.id.summary);
		tv.setPadding(dp (6), 0, 0, 0);
		tv.setTextColor(Color.WHITE);
		
		return view;
	}
	
}
