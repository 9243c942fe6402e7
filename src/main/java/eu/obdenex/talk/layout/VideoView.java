/*
 * Wraps a SurfaceView for video and forwards each surface lifecycle event to the activity's
 * videoSurface method, along with the holder and its size. Creation reports a size of 0 by 0, the
 * real size arrives with surfaceChanged, and destruction reports a null holder with zero size.
 */
package eu.obdenex.talk.layout;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import eu.obdenex.talk.MainActivity;
import eu.obdenex.talk.VMLog;

public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
	private MainActivity activity;
	
	//---------------------------------------------------------------------------
	public VideoView(MainActivity activity) {
	//---------------------------------------------------------------------------
		super(activity);
		this.activity = activity;
		
		// Registering in the constructor means the callbacks below fire for this view's surface
		// from its first creation.
		getHolder().addCallback(this);
	}
	
	//---------------------------------------------------------------------------
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	//---------------------------------------------------------------------------
		activity.videoSurface(holder, 0, 0);
	}
	
	//---------------------------------------------------------------------------
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	//---------------------------------------------------------------------------
		activity.videoSurface(holder, width, height);
	}
	
	//---------------------------------------------------------------------------
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	//---------------------------------------------------------------------------
		activity.videoSurface(null, 0, 0);
	}
	
	//---------------------------------------------------------------------------
	private static void vmlog(String msg) { VMLog.log(msg); }
	//---------------------------------------------------------------------------
}
