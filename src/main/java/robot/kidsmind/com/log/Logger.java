package robot.kidsmind.com.log;

import android.util.Log;

/**
 * Log wrapper used across the app. A null message is logged as "null" instead of throwing.
 */
public class Logger {

    private static final String TAG = "KidsRobot";

    /**
     * Logcat cuts a line at about 4000 characters, so longPrint splits longer text into pieces.
     */
    private static final int MAX_LENGTH = 3000;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void longPrint(String tag, String msg) {
        String text = String.valueOf(msg);
        for (int start = 0; start < text.length(); start += MAX_LENGTH) {
            Log.d(tag, text.substring(start, Math.min(text.length(), start + MAX_LENGTH)));
        }
    }
}
