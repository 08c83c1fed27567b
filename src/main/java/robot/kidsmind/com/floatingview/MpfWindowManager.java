package robot.kidsmind.com.floatingview;

import android.app.Activity;
import android.util.DisplayMetrics;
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
        WindowManager.LayoutParams params = BleWindowManager.overlayParams(MpfFloatWindowSmallView.viewWidth, MpfFloatWindowSmallView.viewHeight);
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
