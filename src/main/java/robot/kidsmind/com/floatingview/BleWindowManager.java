package robot.kidsmind.com.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Holds the one battery window shown over the app while a GATT robot is connected. All calls run
 * on the main thread.
 */
public class BleWindowManager {

    private static FloatWindowSmallView smallWindow;

    public static boolean isWindowShowing() {
        return smallWindow != null;
    }

    /**
     * The context must be the application: the window plays sounds and reads the sensor map
     * through it.
     */
    public static void createSmallWindow(Context context) {
        if (smallWindow != null) {
            return;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        smallWindow = new FloatWindowSmallView(context);
        WindowManager.LayoutParams params = overlayParams(FloatWindowSmallView.viewWidth, FloatWindowSmallView.viewHeight);
        smallWindow.setParams(params);
        windowManager.addView(smallWindow, params);
    }

    /**
     * A small window over other apps, placed from the top left, that leaves touches outside it to
     * the screen below. The MPF floating button uses the same.
     */
    static WindowManager.LayoutParams overlayParams(int width, int height) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = width;
        params.height = height;
        return params;
    }

    public static void removeSmallWindow(Context context) {
        if (smallWindow != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(smallWindow);
            smallWindow = null;
        }
    }

    public static void updateUsedPercent(int power, String type, String sensorId) {
        if (smallWindow != null) {
            smallWindow.updatePercentValue(power, type, sensorId);
        }
    }
}
