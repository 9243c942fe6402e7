/*
 * Shows the policy screen with accept and decline images. Accepting asks the hosting SetupActivity
 * to switch to the login fragment. Declining stores an exit request in the default shared
 * preferences, stops LinphoneService and finishes the activity.
 */
package eu.obdenex.talk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.linphone.LinphoneService;

public class PolicyFragment extends Fragment
	implements View.OnClickListener
{
	private ImageView accept, decline;

	@Override public View onCreateView
		(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.setup_policy, container, false);

		accept = (ImageView) view.findViewById(R.id.policy_accept);
		accept.setOnClickListener(this);

		decline = (ImageView) view.findViewById(R.id.policy_decline);
		decline.setOnClickListener(this);

		return view;
	}

	@Override public void onClick
		(View v)
	{
		// The cast requires the fragment to be hosted by SetupActivity; any other host throws
		// ClassCastException here.
		if (v == accept)
			((SetupActivity)getActivity()).changeFragment(new GenericLoginFragment());
		else if (v == decline)
		{
			Activity a = getActivity();

			SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(a);
			SharedPreferences.Editor editor = mPref.edit();
			// commit() writes synchronously, so the flag is stored before the service is stopped
			// and the activity finishes.
			editor.putBoolean("exitRequested", true);
			editor.commit();

			Intent intent = new Intent(a, LinphoneService.class);
			a.stopService(intent);

			a.finish();
		}
	}
}
