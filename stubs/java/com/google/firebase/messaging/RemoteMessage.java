/*
 * Stand-in for the Firebase client library (not available here: it only works with Google's push
 * servers). A push message is its data. See README, "Stand-ins".
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this.data = data;
	}

	public Map<String, String> getData() {
		return data;
	}
}
