package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.obdenex.talk.R;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.mediastream.Log;

/**
 * Setup step that starts echo calibration when its view is created and reports the result to
 * SetupActivity.
 */
public class EchoCancellerCalibrationFragment extends Fragment implements LinphoneManager.EcCalibrationListener {
	LinphonePreferences prefs;
	
	@Override
	public void onAttach(Activity activity)
    {
		super.onAttach(activity);
		prefs = new LinphonePreferences(activity);
    }

	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.setup_ec_calibration, container, false);
		
		try {
			// A failure to start is only logged, and the view is still returned.
			LinphoneManager.getInstance().startEcCalibration(this);
		} catch (LinphoneCoreException e) {
			Log.e(e,"Unable to calibrate EC");
		}
		
		return view;
	}

	@Override
	public void onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus status, int delay_ms) {
		// No echo turns cancellation off, while echo found or a failed run turns it on. Any
		// status, including others, notifies the activity while attached.
		if (status == LinphoneCore.EcCalibratorStatus.DoneNoEcho) {
			prefs.setEchoCancellation(false);
		} else if (status == LinphoneCore.EcCalibratorStatus.Done || status == LinphoneCore.EcCalibratorStatus.Failed) {
			prefs.setEchoCancellation(true);
		}
		// a fragment already detached has no activity to tell
		if (getActivity() != null)
			((SetupActivity)getActivity()).EchoCalibrationFinished();
	}
	
	public void enableEcCalibrationResultSending(boolean enable) {
	}
}
