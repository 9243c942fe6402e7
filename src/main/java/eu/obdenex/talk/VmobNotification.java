/*
 * Builds and posts one Android notification whose title, text, icons, counter, alert flags and tap
 * target the caller sets before calling show. getNotif turns the stored fields into a
 * Notification: a PendingIntent that opens the target activity with the collected extras, a title
 * that shows the counter once it passes 1, and, on Android 8 and later, a channel that carries
 * vibration and lights. show and cancel use the instance's id with the NotificationManager, so
 * showing again replaces the earlier notification.
 */
package eu.obdenex.talk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class VmobNotification{
    /**
     * Shared across instances; each constructor takes the next value, so ids start at 1 unless
     * setID replaces them.
     */
    private static int lastID=0;
    private Context context;
    private int id;
    private String title;
    private String message;
    private Bitmap iconBig;
    private int iconSmall;
    private int iconLevel;
    private int counter;
    private String counterTitle;
    private boolean vibrate;
    private boolean sound;
    private boolean lights;
    private boolean autoCancel;
    private Class<?> target;
    private Bundle args;
    private NotificationManager notMan;
    /**
     * Recreated with the same fixed id on each getNotif call on Android 8 and later.
     */
    NotificationChannel channel;
    public VmobNotification(Context cont){
        context=cont;
        notMan=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        id=++lastID;
        title=null;
        message=null;
        iconBig=null;
        iconSmall=-1;
        iconLevel=-1;
        // The counter starts at 1 so the plain title is used until incCounter or setCounter raises
        // it.
        counter=1;
        counterTitle=null;
        vibrate=false;
        sound=false;
        lights=false;
        autoCancel=false;
        args=new Bundle();
    }
    public void setID(int n){
        id=n;
    }
    public void setTitle(String str){
        title=str;
    }
    public void setMessage(String str){
        message=str;
    }
    public void setIconBig(Bitmap bm){
        iconBig=bm;
    }
    public void setIconSmall(int ii){
        iconSmall=ii;
    }
    public void setIconLevel(int ii){
        iconLevel=ii;
    }
    public void setTarget(Class<?> _target){
        target=_target;
    }
    public void setCounter(int ii){
        counter=ii;
    }
    public void setCounterTitle(String str){
        counterTitle=str;
    }
    public void incCounter(){
        counter=counter+1;
    }
    public void setVibrate(boolean val){
        vibrate=val;
    }
    public void setSound(boolean val){
        sound=val;
    }
    public void setLights(boolean val){
        lights=val;
    }
    public void setAutoCancel(boolean val){
        autoCancel=val;
    }
    public void putExtra(String key,String val){
        args.putString(key,val);
    }
    public int getID(){
        return id;
    }
    public void show(){
        notMan.notify(id,getNotif());
    }
    public void cancel(){
        notMan.cancel(id);
        // Resetting the counter makes the next show use the plain title again.
        counter=1;
    }
    /**
     * target must be set first, since it names the activity the intent opens.
     */
    public Notification getNotif(){
        PendingIntent pIntent;
        Intent intent;
        intent=new Intent(context,target);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(args);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
            // The id is also the request code, so notifications with different ids keep separate
            // PendingIntents, and FLAG_UPDATE_CURRENT puts the latest extras into an existing one.
            // Android 12 and later demand an explicit mutability flag.
            pIntent=PendingIntent.getActivity(context,id,intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else{
            pIntent=PendingIntent.getActivity(context,id,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        }
        int defaults;
        // The default alert flags apply only below Android 8; newer versions take these settings
        // from the channel.
        defaults=0x0;
        if(sound)
            defaults|=Notification.DEFAULT_SOUND;
        if(vibrate)
            defaults|=Notification.DEFAULT_VIBRATE;
        if(lights)
            defaults|=Notification.DEFAULT_LIGHTS;
        String title2;
        title2=title;
        // counterTitle is a format string taking the counter; for example "%d new messages" with
        // counter 3 gives "3 new messages". With counter 1 or no counterTitle the plain title
        // stays.
        if(counterTitle!=null && counter>1){
            title2=String.format(counterTitle,counter);
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
            Notification.Builder noti;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                channel=new NotificationChannel("eu.obdenex.talk.service_notification","VMobile Talk Service",NotificationManager.IMPORTANCE_DEFAULT);
                // Android keeps the vibration and lights of a channel that already exists, so
                // these values take effect when the channel is first created.
                channel.enableVibration(vibrate);
                channel.enableLights(lights);
                notMan.createNotificationChannel(channel);
                noti=new Notification.Builder(context,channel.getId());
            }
            else{
                noti=new Notification.Builder(context);
            }
            noti.setContentTitle(title2);
            noti.setContentText(message);
            noti.setSmallIcon(iconSmall,iconLevel);
            noti.setLargeIcon(iconBig);
            noti.setContentIntent(pIntent);
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
                noti.setDefaults(defaults);
            noti.setAutoCancel(autoCancel);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                return noti.build();
            }
            // Below Jelly Bean the builder offers getNotification instead of build.
            return noti.getNotification();
        }
        else{
            // This branch runs only below Honeycomb, where Notification.Builder does not exist.
            NotificationCompat.Builder noti;
            noti=new NotificationCompat.Builder(context);
            noti.setContentTitle(title2);
            noti.setContentText(message);
            noti.setSmallIcon(iconSmall,iconLevel);
            noti.setLargeIcon(iconBig);
            noti.setContentIntent(pIntent);
            noti.setDefaults(defaults);
            noti.setAutoCancel(autoCancel);
            return noti.getNotification();
        }
    }
}
