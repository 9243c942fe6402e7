/*
 * Runs the first-launch account setup. The screen is locked to portrait and shows
 * GenericLoginFragment, which hands credentials to genericLogIn. Login hides the keyboard, saves
 * the account through LinphonePreferences with the default proxy and UDP transport, and mirrors
 * the username and password into the default shared preferences. It then turns echo cancellation
 * off. success marks the first launch as done and returns RESULT_OK to the caller.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;

import eu.obdenex.talk.R;

import org.linphone.core.LinphoneAddress.TransportType;
import org.linphone.core.LinphoneCoreException;

/**
 * Holds a fragmentContainer that is set to display a specific setup Fragment.
 */
public class SetupActivity extends FragmentActivity {
	private LinphonePreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.setup);	
		// The fragment transaction commits asynchronously, so mPrefs is already assigned before
		// the fragment can call genericLogIn.
		changeFragment(new GenericLoginFragment());	
		
		mPrefs = new LinphonePreferences(SetupActivity.this);
	}

	private void changeFragment(Fragment newFragment) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			// replace removes whatever fragment the container holds. commitAllowingStateLoss lets
			// the change proceed even after state is saved, though it is then lost on restore.
			transaction.replace(R.id.fragmentContainer, newFragment);

			// Commit the transaction
			transaction.commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed() {
		
			// Leaving by back never calls setResult, so the caller receives the default
			// RESULT_CANCELED.
			finish();

	}

	public void genericLogIn(String username, String password) {
			// The generic login passes no domain and does not ask for calibration results to be
			// sent.
			logIn(username, password, null, false);
	}

	

	private void logIn(String username, String password, String domain, boolean sendEcCalibrationResult) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the focused view, so without focus the keyboard is left as
		// it is.
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		
			saveCreatedAccount(username, password, domain);
			mPrefs.setEchoCancellation(false);
			success();
		
	}

	public void saveCreatedAccount(String username, String password, String domain) {
		mPrefs.setNewAccountIdentity(username);
		mPrefs.setNewAccountPassword(password);
		mPrefs.setNewAccountProxy(getString(R.string.default_proxy));
		mPrefs.setNewAccountTransport(TransportType.LinphoneTransportUdp);
		// If saveNewAccount throws LinphoneCoreException, execution continues and the credentials
		// are still written below.
		try {
			mPrefs.saveNewAccount();
		} catch (LinphoneCoreException e) {
			
		}
		
		// Stores the same credentials under the preference keys. apply writes them in the
		// background.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor ed = prefs.edit();
		ed.putString(getString(R.string.pref_username_key), username);
		ed.putString(getString(R.string.pref_passwd_key), password);
		ed.apply();
	}

	private void launchEchoCancellerCalibration(boolean sendEcCalibrationResult) {
		boolean needsEchoCalibration = LinphoneManager.getLc().needsEchoCalibration();
		if (needsEchoCalibration) {
			EchoCancellerCalibrationFragment fragment = new EchoCancellerCalibrationFragment();
			fragment.enableEcCalibrationResultSending(sendEcCalibrationResult);
			changeFragment(fragment);
		} else {
			success();
		}
	}

	/**
	 * Ends setup the same way a completed login does.
	 */
	public void EchoCalibrationFinished() {
		success();
	}

	
	
	public void success() {
		mPrefs.firstLaunchSuccessful();
		setResult(RESULT_OK);
		finish();
	}

	
}
