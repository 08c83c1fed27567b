package robot.kidsmind.com.floatingview;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Shows and removes the MPF floating button, one small window at a time, through the activity's
 * window manager.
 */
public class MpfWindowManager {

    private static MpfFloatWindowSmallView smallWindow;

    public static boolean isWindowShowing() {
        return smallWindow != null;
    }

    /**
     * The button starts at the right edge, halfway down the screen.
     */
    public static void createSmallWindow(Activity activity) {
        if (smallWindow != null) {
            return;
        }
        smallWindow = new MpfFloatWindowSmallView(activity);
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
        params.width = MpfFloatWindowSmallView.viewWidth;
        params.height = MpfFloatWindowSmallView.viewHeight;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        params.x = metrics.widthPixels - params.width;
        params.y = metrics.heightPixels / 2;
        smallWindow.setParams(params);
        activity.getWindowManager().addView(smallWindow, params);
    }

    public static void removeSmallWindow(Activity activity) {
        if (smallWindow != null) {
            activity.getWindowManager().removeView(smallWindow);
            smallWindow = null;
        }
    }
}
