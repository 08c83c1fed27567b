package robot.kidsmind.com.view;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import robot.kidsmind.com.log.Logger;

/**
 * Camera preview: shows the given camera's frames once its surface exists. A null camera (none with
 * the wanted facing) leaves the view empty.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraSurfaceView";
    private final Camera camera;
    private final int facing;

    public CameraSurfaceView(Context context, Camera camera, int facing) {
        super(context);
        this.camera = camera;
        this.facing = facing;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            // The sensor is mounted landscape: a portrait screen turns the preview by 90 degrees.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                camera.setDisplayOrientation(90);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Logger.i(TAG, "preview failed, facing=" + facing + ": " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
