/*
 * Stand-in for the Firebase client library (not available here: it only works with Google's push
 * servers). Only the members the app calls. See README, "Stand-ins".
 */
package com.google.firebase;

public class FirebaseOptions {
	final String apiKey;
	final String applicationId;
	final String projectId;

	FirebaseOptions(Builder b) {
		apiKey = b.apiKey;
		applicationId = b.applicationId;
		projectId = b.projectId;
	}

	public static class Builder {
		String apiKey;
		String applicationId;
		String projectId;

		public Builder() {
		}

		public Builder setApiKey(String key) {
			apiKey = key;
			return this;
		}

		public Builder setApplicationId(String id) {
			applicationId = id;
			return this;
		}

		public Builder setProjectId(String id) {
			projectId = id;
			return this;
		}

		public FirebaseOptions build() {
			return new FirebaseOptions(this);
		}
	}
}
