/*
 * Stand-in for the Firebase client library (not available here: it only works with Google's push
 * servers). The host calls onMessageReceived with the message data. See README, "Stand-ins".
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
