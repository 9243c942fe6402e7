/*
 * Builds and posts one system notification: setters collect its settings, and show() builds it
 * through getNotif and posts it under this object's id. Each instance takes the next id from a
 * static counter, so instances in one process do not replace each other's notifications. The id is
 * also the PendingIntent request code, which keeps each instance's tap intent, opening target with
 * the extras added by putExtra, separate. counter and counterTitle let a repeated event change the
 * title, and cancel removes the notification and resets counter to 1.
 */
package org.linphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class VmobNotification {
/**
 * Ids start at 1 and grow with each instance for the life of the process.
 */
private static int lastID = 0;

private int id;

private Class<?> target;
private Bundle args;
private NotificationManager notMan;
private Context context; 

private int counter;
private String counterTitle;

private String title;
private String message;
private Bitmap iconBig;
private int iconSmall;	
private int iconLevel;
private boolean vibrate;
private boolean sound;
private boolean lights;
private boolean autoCancel;
NotificationChannel channel;

public VmobNotification(Context ctx) {
    context = ctx;
    notMan = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    id = ++lastID;
		
    title = null;
    message = null;
    iconBig = null;
    iconSmall = -1;
    iconLevel = -1;

    // Starting at 1 means counterTitle is used only after incCounter or setCounter raises the
    // counter above 1.
    counter = 1;
    counterTitle = null;

    vibrate = false;
    sound = false;
    lights = false;
    autoCancel = false;
    args = new Bundle();
    }

public void setTitle(String t) {
    title = t;
    }
    
public void setMessage(String m) {
    message = m;
    }

public void setIconBig(Bitmap bm) {
    iconBig = bm;
    }

public void setIconSmall(int r) {  
    iconSmall = r;
    }

public void setIconLevel(int lev) {  
    iconLevel = lev;
    }

public void setTarget(Class<?> cls) {
    target = cls;
    }

public void setCounter(int c) {
    counter = c;
    }

public void setCounterTitle(String t) {
    counterTitle = t;
    }

public void incCounter() {
    counter++;
    }

public void setVibrate(boolean b) {
    vibrate = b;
    }

public void setSound(boolean b) {
    sound = b;
    }

public void setLights(boolean b) {
    lights = b;
    }

public void setAutoCancel(boolean b) {
    autoCancel = b;
    }

public void putExtra(String key, String value) {
    args.putString(key, value);
    }

public int getID() {
    return id;
    }

public void show() {
    Notification notif = getNotif();
    notMan.notify(id, notif);
    }

public void cancel() {
    notMan.cancel(id);
    counter = 1;
    }

public Notification getNotif() {
    Notification notif;
    int flags;
    PendingIntent pit;
    
    Intent intent = new Intent(context, target);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtras(args);
    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
    // code, so reposting shows the latest arguments.
    pit = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    flags = 0;
    if (sound)
	flags |= Notification.DEFAULT_SOUND;
    if (vibrate)
	flags |= Notification.DEFAULT_VIBRATE;
    if (lights)
	flags |= Notification.DEFAULT_LIGHTS;
    String curTitle;
    curTitle = title;
    // counterTitle is a format string for the counter. For example, "%d missed calls" with counter
    // 3 gives "3 missed calls".
    if (counterTitle != null && counter > 1)
	curTitle = String.format(counterTitle, counter);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	Notification.Builder builder;
	// From Android O, sound, vibration and lights are set on the notification channel, which must
	// exist before the builder references its id. A channel keeps its settings once made, so each
	// combination has its own.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    // flags ranges from 0 to 7, so up to eight channels can exist. For example, sound plus
	    // vibrate gives 1 | 2 = 3 and a channel id ending in "3".
	    channel = new NotificationChannel("eu.obdenex.talk.service_notification" + flags,
		    "VMobile Talk Service", NotificationManager.IMPORTANCE_DEFAULT);
	    // A new channel plays the default sound, so it is cleared when sound is off.
	    if (!sound)
		channel.setSound(null, null);
	    channel.enableVibration(vibrate);
	    channel.enableLights(lights);
	    notMan.createNotificationChannel(channel);
	    builder = new Notification.Builder(context, channel.getId());
	}
	else {
	    builder = new Notification.Builder(context);
	} 
	builder.setContentTitle(curTitle); 
	builder.setContentText(message);
	builder.setSmallIcon(iconSmall, iconLevel);
	builder.setLargeIcon(iconBig); 
	builder.setContentIntent(pit);
	// Below O, the defaults go on the notification itself because there is no channel.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
	    builder.setDefaults(flags);
	builder.setAutoCancel(autoCancel);
	// build() needs API 16, so older versions use getNotification.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	    notif = builder.getNotification();
	else
	    notif = builder.build();
    }
    else {
	// Below Honeycomb, the support-library builder is used with the same settings.
	NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	builder.setContentTitle(curTitle); 
	builder.setContentText(message);
	builder.setSmallIcon(iconSmall, iconLevel);
	builder.setLargeIcon(iconBig); 
	builder.setContentIntent(pit);
	builder.setDefaults(flags);
	builder.setAutoCancel(autoCancel);
	notif = builder.getNotification();
    }
    return notif;
    }
}
