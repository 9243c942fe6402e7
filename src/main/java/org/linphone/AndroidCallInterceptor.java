/*
 * A broadcast receiver whose onReceive ignores every intent it is given.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AndroidCallInterceptor
	extends BroadcastReceiver
{
	@Override public void onReceive
		(Context context, Intent intent)
	{
	}
}
