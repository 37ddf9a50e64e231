/*
 * Opens the camera when its surface is created and turns the preview a quarter for portrait. It
 * picks a preview size when the surface gets its size and releases the camera when the surface
 * goes. Any failure releases the camera and leaves the surface blank.
 */
package pt.beware.bewaregameengine.lib.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * The camera's picture, upright, behind the AR screen. Without a camera it stays blank.
 */
public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;

    public CameraSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open returns null when there is no back-facing camera; the next call then
            // throws, which the catch absorbs.
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            release();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null)
            return;
        try {
            Camera.Parameters parameters = camera.getParameters();
            // the preview is turned a quarter: its width runs along the surface's height
            Camera.Size best = null;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size s : sizes) {
                    // Keeps the largest size that fits once turned: on a 1080x1920 surface,
                    // 1920x1080 fits while 2560x1440 does not; if none fits, the camera's default
                    // stays.
                    if (s.width <= height && s.height <= width
                            && (best == null || s.width * s.height > best.width * best.height))
                        best = s;
                }
            }
            if (best != null)
                parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
            camera.startPreview();
        } catch (Exception e) {
            release();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    private void release() {
        // The null check lets release run twice, from a failed setup and again when the surface is
        // destroyed.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
