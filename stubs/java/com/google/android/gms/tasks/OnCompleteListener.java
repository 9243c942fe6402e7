/*
 * Stand-in for the Google Play services task types that the Firebase stand-in returns.
 * See README, "Stand-ins".
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
	void onComplete(Task<T> task);
}
