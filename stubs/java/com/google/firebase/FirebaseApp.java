/*
 * Stand-in for the Firebase client library (not available here: it only works with Google's push
 * servers). Only the members the app calls. See README, "Stand-ins".
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp instance;
	private final Context context;
	private final FirebaseOptions options;

	private FirebaseApp(Context context, FirebaseOptions options) {
		this.context = context.getApplicationContext();
		this.options = options;
	}

	/** Returns the app for the given options; the first one initialized stays the default. */
	public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
		if (instance == null) instance = new FirebaseApp(context, options);
		return instance;
	}

	public static synchronized FirebaseApp getInstance() {
		if (instance == null) throw new IllegalStateException("FirebaseApp is not initialized");
		return instance;
	}

	public Context getApplicationContext() {
		return context;
	}
}
