/*
 * Stand-in for the Firebase client library (not available here: it only works with Google's push
 * servers). The token is made once per installation and kept in the app's preferences.
 * See README, "Stand-ins".
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
	private static FirebaseMessaging instance;

	public static synchronized FirebaseMessaging getInstance() {
		if (instance == null) instance = new FirebaseMessaging();
		return instance;
	}

	/** Completes on the main thread with this installation's token. */
	public Task<String> getToken() {
		Task<String> task = new Task<String>();
		try {
			Context c = FirebaseApp.getInstance().getApplicationContext();
			SharedPreferences p = c.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
			String token = p.getString("token", null);
			if (token == null) {
				token = UUID.randomUUID().toString().replace("-", "");
				p.edit().putString("token", token).commit();
			}
			task.complete(token, null);
		} catch (Exception e) {
			task.complete(null, e);
		}
		return task;
	}
}
