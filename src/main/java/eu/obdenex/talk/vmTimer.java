package eu.obdenex.talk;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timer. Each start cancels any pending run and schedules on a new Timer.
 */
public class vmTimer {
    private Timer timer;
    private vmTimerListener listener;
    private long intv;
    public vmTimer(vmTimerListener lst){
        listener=lst;
        timer=null;
        intv=0;
    }
    public synchronized void start(long _intv){
        intv=_intv;
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        timer=new Timer();
        timer.schedule(new vmTimerTask(this,listener,timer),intv);
    }
    public synchronized void stop(){
        if(timer!=null){
            timer.cancel();
            timer=null; 
        }
    }
    public boolean running(){
        if(timer!=null)
            return true;
        return false;
    }
    public boolean idle(){
        if(timer==null)
            return true;
        return false;
    }
    public long getTime(){
        return intv;
    }
    public long getLastIntv(){
        return intv;
    }
    class vmTimerTask extends TimerTask{
        vmTimer owner;
        vmTimerListener listener;
        Timer timer;
        vmTimerTask(vmTimer _owner,vmTimerListener _listener,Timer _timer){
            owner=_owner;
            listener=_listener;
            timer=_timer;
        }
        @Override
        public void run(){
            // Cleared before the callback, so running() is false inside it and the listener may
            // call start again. A start made meanwhile keeps its new timer. The fired timer is
            // cancelled, which ends its thread.
            synchronized(owner){
                if(owner.timer==timer)
                    owner.timer=null;
            }
            timer.cancel();
            listener.onTimeout(owner);
            owner=null;
            listener=null;
        }
    }
}
