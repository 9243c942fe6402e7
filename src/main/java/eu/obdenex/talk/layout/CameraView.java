/*
 * Surface view that reports its surface's lifecycle to the activity: once the surface exists its
 * holder goes to previewSurface, and on destruction null is passed so the activity stops drawing
 * into it.
 */
package eu.obdenex.talk.layout;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import eu.obdenex.talk.MainActivity;
import eu.obdenex.talk.VMLog;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback
{
	private MainActivity activity;

	public CameraView(MainActivity activity) {
		super(activity);
		this.activity = activity;
		// Registers this view for its own surface callbacks; size changes are ignored.
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int fmt, int w, int hh) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		activity.previewSurface(holder, 0, 0);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		activity.previewSurface(null, 0, 0);
	}

	private static void vmlog(String msg) {
		VMLog.log(msg);
	}
}
