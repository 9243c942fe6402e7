/*
 * Captures 640x480 NV21 camera preview frames into one reused buffer, turns each frame a quarter
 * turn into a second buffer, and passes the result to a VP8 encoder about fifteen times a second.
 * The camera and a fixed-rate timer take turns with the buffer through frameLock.
 * camera_add_buffer hands the buffer to the camera and sets the flag. onPreviewFrame clears the
 * flag once the frame is filled. The timer task reads and encodes only while the flag is clear,
 * then hands the buffer back. previewSurface opens or releases the camera, setCodec creates the
 * encoder if it is missing, and setRemote starts the timer if it is not running.
 */
package eu.obdenex.talk.video;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import eu.obdenex.talk.VMLog;

import java.util.Timer;
import java.util.TimerTask;

public class VideoTransmiter implements Camera.PreviewCallback {
    private VideoProvider provider;
    private VP8Encoder vpxenc;
    private Camera camera;
    /**
     * Stays -1 until the first open. After that it is 0 or 1, and it picks the rotation direction
     * in the timer task.
     */
    private int cameraID;
    /**
     * The last surface settings are kept so that camera_switch can reopen the camera with them.
     */
    private SurfaceHolder camera_s;
    private int camera_w;
    private int camera_h;
    private int camera_r;

    private Timer loopTimer;
    /**
     * True while the camera owns frame. False once a filled frame is waiting for the timer.
     */
    private boolean frameLock;
    private byte[] frame;
    private byte[] rot_buf;

    public VideoTransmiter(VideoProvider provider) {
        this.provider = provider;
        // 460800 bytes, made of 307200 luma bytes for 640x480 plus 153600 bytes of interleaved VU
        // chroma at 320x240.
        frame = new byte[640*480 + 320*240*2]; // NV21
        rot_buf = new byte[640*480 + 320*240*2]; // NV21
        cameraID = -1;
    }

    public void previewSurface(SurfaceHolder s, int w, int h, int r) {
        vmlog(String.format("video transmiter surface %s %d %d %d",
            s != null ? "on" : "off", w, h, r));
        camera_s = s;
        camera_w = w;
        camera_h = h;
        camera_r = r;
        if (s == null) {
            release();
        } else if (w == 0) {
            camera_create(s, w, h, r);
            // A surface made again after a release gets back the encoder and the frame timer.
            if (vpxenc == null && provider != null && provider.code >= 0) {
                vpxenc_create(provider);
                startLoop();
            }
        }
    }

    public void setCodec(int code) {
        if (provider != null) {
            provider.setCodec(code);
        } else {
            vmlog("video transmiter set codec, but provider null");
        }
        if (vpxenc == null) {
            vpxenc_create(provider);
        }
    }

    public void setRemote(String host, int port) {
        if (provider != null) {
            provider.setRemote(host, port);
        } else {
            vmlog("video transmiter set remote, but provider null");
        }
        if (loopTimer == null) {
            startLoop();
        }
    }

    synchronized private void camera_add_buffer() {
        if (camera != null) {
            frameLock = true;
            // The flag is raised before the buffer goes to the camera, so the timer never reads
            // frame while the camera may be writing into it.
            camera.addCallbackBuffer(frame);
        }
    }

    private void startLoop() {
        // Queues the buffer first so that the camera has somewhere to deliver the first frame
        // before the first tick at 66 ms.
        camera_add_buffer();
        TimerTask loopTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. With no encoder the frame is dropped, but the buffer
                // is still returned below so that preview callbacks keep coming.
                if (!frameLock) {
                    if (vpxenc == null) {
                        // skip
                    } else {
                        try {
                            // With more than one camera, the first camera opened gets ID 1. Frames
                            // from ID 0 turn clockwise and all others turn counterclockwise.
                            if (cameraID == 0) {
                                rotateFrameNV21right();
                            } else {
                                rotateFrameNV21left();
                            }
                        } catch (Exception e) {
                            vmlog("video rotate error");
                        }
                        int r = vpxenc.encode(rot_buf, VideoModule.videoWidth, VideoModule.videoHeight);
                        if (r != 0) {
                            vmlog(String.format("vpxenc encode %d", r));
                        }
                    }
                    camera_add_buffer();
                }
            }
        };
        loopTimer = new Timer();
        // 66ms ~ 15 fps
        loopTimer.scheduleAtFixedRate(loopTask, 66, 66);
    }

    private void stopLoop() {
        if (loopTimer != null) {
            loopTimer.cancel();
            loopTimer = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cb) {
        // frame is the only buffer ever queued, so data is that same array. Clearing the flag is
        // enough to hand the filled frame to the timer.
        frameLock = false;
    }

    ///////////////////////////////////////////////////////////////////
    // YUV Frame manipulation
    ///////////////////////////////////////////////////////////////////
    /*
    SelectedFormat  nplanes 3 size 460800 
    rowstride of plane 0 is 640
    rowstride of plane 1 is 320
    rowstride of plane 2 is 320

    // 4:2:0
    +-----------+
    |     y     |
    + --------- +
    |     u     |
    +-----------+
    |     v     |
    +-----------+
    */
    private void rotateFrame420left() {
        int targetY = 0;
        int targetU = 640*480;
        int targetV = 640*480 + 320*240;

        int next = 0;

        // Starts at the top-right luma byte and walks down each source column, so output row 0 is
        // the rightmost column read top to bottom. Subtracting 640*480+1 moves back to the top of
        // the next column to the left.
        next = 640-1;
        for (int x = 640; x > 0; x--) {
            for (int y=480; y>0; y--, next+= 640, targetY++) rot_buf[targetY] = frame[next];
            next -= 640*480 + 1;
        }

        next = 640*480 + 320 - 1;
        for (int x = 320; x > 0; x--) {
            for (int y=240; y>0; y--, next+= 320, targetU++) { rot_buf[targetU] = frame[next]; }
            next -= 320*240 + 1;
        }

        next = 640*480 + 320*240 + 320 - 1;
        for (int x = 320; x > 0; x--) {
            for (int y=240; y>0; y--, next+= 320, targetV++) { rot_buf[targetV] = frame[next]; }
            next -= 320*240 + 1;
        }
    }

    private void rotateFrame420right() {
        int targetY = 0;
        int targetU = 640*480;
        int targetV = 640*480 + 320*240;

        int next = 0;

        // Starts at the first byte of the bottom luma row and walks up each column. After 480
        // steps next is -640, and adding 640*480+1 gives 306561, the bottom of the next column.
        next = 640*480 - 640;
        for (int x = 640; x > 0; x--) {
            for (int y=480; y>0; y--, next-= 640, targetY++) rot_buf[targetY] = frame[next];
            next += 640*480 + 1;
        }

        next = 640*480 + 320*240 - 320;
        for (int x = 320; x > 0; x--) {
            for (int y=240; y>0; y--, next-= 320, targetU++) { rot_buf[targetU] = frame[next]; }
            next += 320*240 + 1;
        }

        next = 640*480 + 320*240 + 320*240 - 320;
        for (int x = 320; x > 0; x--) {
            for (int y=240; y>0; y--, next-= 320, targetV++) { rot_buf[targetV] = frame[next]; }
            next += 320*240 + 1;
        }
    }

    private void rotateFrameNV21right() {
        int target = 0;
        int next = 0;

        // Clockwise turn: output row i is source column i read from bottom to top, which gives a
        // 480-wide, 640-tall luma plane.
        next = 640*480 - 640;
        for (int x = 640; x > 0; x--) {
            for (int y=480; y>0; y--, next-= 640, target++) rot_buf[target] = frame[next];
            next += 640*480 + 1;
        }

        // The chroma rows are 640 bytes, holding 320 VU pairs, across 240 rows. The walk starts at
        // 460160, the first pair of the last row, and climbs one row per step. Adding 640*240+2
        // then moves to the next pair, keeping each V before its U.
        next = 640*480 + 640*240 - 640;
        for (int x = 320; x > 0; x--) {
            for (int y=240; y>0; y--, next-= 640) {
                rot_buf[target++] = frame[next + 0]; // v
                rot_buf[target++] = frame[next + 1]; // u
            }
            next += 640*240 + 1 + 1;
        }
    }

    private void rotateFrameNV21left() {
        int target = 0;
        int next = 0;

        // Counterclockwise turn: start at 639 and walk down. After 480 steps next is 307839, and
        // subtracting 307201 gives 638, the next column to the left.
        next = 640-1;
        for (int x = 640; x > 0; x--) {
            for (int y=480; y>0; y--, next+= 640) rot_buf[target++] = frame[next];
            next -= 640*480 + 1;
        }

        // The walk starts at the last VU pair of the first chroma row, at 307838. Each column pass
        // moves back by 640*240+2 to reach the pair on its left.
        next = 640*480 + 640 - 2;
        for (int x = 320; x > 0; x--) {
            for (int y=240; y>0; y--, next+= 640) {
                rot_buf[target++] = frame[next + 0]; // v
                rot_buf[target++] = frame[next + 1]; // u
            }
            next -= 640*240 + 1 + 1;
        }
    }

    public void release() {
        // The timer is stopped first so that no new tick starts on a camera or encoder that is
        // being released.
        stopLoop();
        camera_release();
        vpxenc_release();
        vmlog("video transmiter released");
    }

    private void camera_create(SurfaceHolder s, int w, int h, int r) {
        Camera c = camera;
        // camera stays null until setup finishes, so camera_add_buffer does nothing during a
        // reopen.
        camera = null;
        if (c == null) {
            if (Camera.getNumberOfCameras() > 1) {
                if (cameraID < 0) {
                    cameraID = 1;
                } else {
                    // XOR flips between 0 and 1 on each new open, which is how release followed by
                    // create switches to the other camera.
                    cameraID = cameraID ^ 1;
                }
            } else {
                cameraID = 0;
            }
            c = Camera.open(cameraID);
            try { c.setPreviewDisplay(s); } catch (Exception e) { }
            vmlog("video transmiter camera opened");
        } else {
            c.stopPreview();
        }
        Camera.Parameters cp = c.getParameters();
        // Must match the 640x480 layout that frame and the rotate loops assume.
        cp.setPreviewSize(640,480);
        try { c.setParameters(cp); } catch (Exception e) { }
        camera_rotatePreview(c, cameraID, r);
        c.startPreview();
        c.setPreviewCallbackWithBuffer( this );
        camera = c;
    }

    synchronized private void camera_release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void camera_switch() {
        if (camera == null) return;
        if (camera_s == null) return;
        stopLoop();
        camera_release();
        // Because camera was released above, camera_create toggles cameraID. startLoop then queues
        // the buffer on the new camera.
        camera_create(camera_s, camera_w, camera_h, camera_r);
        startLoop();
    }

    private void camera_rotatePreview(Camera c, int cameraId, int rotation) {
        // rotation arrives as a count of quarter turns. For example, 1 becomes 90.
        rotation *= 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int _r;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            _r = (info.orientation + rotation) % 360;
            // Front cameras mirror the preview, so the angle is inverted. With an orientation of
            // 270 and r of 1, (270+90)%360 is 0, and the result stays 0.
            _r = (360 - _r) % 360;
        } else {
            // For a back camera with an orientation of 90 and r of 0, the result is 90.
            _r = (info.orientation - rotation + 360) % 360;
        }
        c.setDisplayOrientation(_r);
    }

    private void vpxenc_create(VideoProvider provider) {
        try {
            VP8Encoder enc = new VP8Encoder(provider);
            // A failed open only logs the failure and leaves any earlier vpxenc in place. An
            // exception clears it instead.
            if (!enc.open()) {
                vmlog("vpxenc open false");
                return;
            }
            vpxenc = enc;
            vmlog("video vpx enc ready");
        } catch (Exception e) {
            vmlog(String.format("vpx enc %s", e.toString()));
            vpxenc = null;
        }
    }

    private void vpxenc_release() {
        if (vpxenc != null) {
            vpxenc.close();
            vpxenc = null;
        }
    }

    private static void vmlog(String line) {
        VMLog.log(line);
    }

}
