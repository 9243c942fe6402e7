/*
 * Starts echo-canceller calibration when its setup view is inflated, then turns the
 * echo-cancellation preference on or off from the result. The preferences object is created in
 * onAttach, which runs before onCreateView starts calibration. If calibration fails to start, the
 * error is only logged and the view is still returned.
 */
package eu.obdenex.talk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.mediastream.Log;

public class EchoCancellerCalibrationFragment extends Fragment
	implements LinphoneManager.EcCalibrationListener
{
	LinphonePreferences prefs;

	@Override public void onAttach
		(Activity a)
	{
		super.onAttach(a);
		this.prefs = new LinphonePreferences(a);
	}

	@Override public View onCreateView
		(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.setup_ec_calibration, container, false);
		try
		{
			LinphoneManager.getInstance().startEcCalibration(this);
		} catch (LinphoneCoreException e)
		{
			Log.e(e, "Unable to calibrate EC");
		}
		return view;
	}

	@Override public void onEcCalibrationStatus
		(LinphoneCore.EcCalibratorStatus status, int delay_ms)
	{
		// If no echo is detected, cancellation is turned off. A measured echo or a failed
		// calibration both turn it on. Any other status leaves the preference unchanged.
		if (status == LinphoneCore.EcCalibratorStatus.DoneNoEcho)
			prefs.setEchoCancellation(false);
		else if (status == LinphoneCore.EcCalibratorStatus.Done || status == LinphoneCore.EcCalibratorStatus.Failed)
			prefs.setEchoCancellation(true);
	}

	public void enableEcCalibrationResultSending
		(boolean enable)
	{
		// Nothing
	}
}
