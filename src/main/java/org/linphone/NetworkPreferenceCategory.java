/*
 * A preference category that sets a fixed background colour on its parent view group each time its
 * view is built, then returns the default category view.
 */
package org.linphone;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;

public class NetworkPreferenceCategory extends PreferenceCategory {

	public NetworkPreferenceCategory(Context context) {
		super(context);
	}
	@Override
	protected View onCreateView(ViewGroup parent) {
		// A null parent skips the colouring.
		if(parent != null){
			parent.setBackgroundColor(0xFF3E87BE);
		}
		return super.onCreateView(parent);
	}
}
