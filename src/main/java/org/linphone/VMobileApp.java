package org.linphone;

import android.app.Application;

import eu.obdenex.talk.R;

import org.linphone.mediastream.Log;

/**
 * Creates the log, ChatStorage and VmobHistory once per process start. onExit closes both stores
 * and VMLog.
 */
public class VMobileApp extends Application
{

ChatStorage chatStorage;
VmobHistory vmobHistory;


@Override
public void onCreate() {
	super.onCreate();

	// The app name is the log tag. Logging is on unless the disable_every_log flag is true.
	new Log(getResources().getString(R.string.app_name), !getResources().getBoolean(R.bool.disable_every_log));
	chatStorage = new ChatStorage(this);
	vmobHistory = new VmobHistory(this);

}

public void onExit() {
	chatStorage.close();
	vmobHistory.close();
	VMLog.close();
}

}
