package robot.kidsmind.com.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;

import robot.kidsmind.com.RobotApplication;

/**
 * Static helpers shared by the whole app: preferences, hex frames, language, files and camera sizes.
 */
public class GlobalUtil {

    /**
     * Every preference lives in this one file, whether it is reached from an activity, a service
     * or the application.
     */
    private static final String PREFERENCES_NAME = "kids_robot_preferences";

    /**
     * The chosen language, "zh" or "en".
     */
    private static final String LANGUAGE_KEY = "kids_robot_language";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getIntSharedPreferences(Context context, String key, int defValue) {
        return preferences(context).getInt(key, defValue);
    }

    public static void setIntSharedPreferences(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static String getStringSharedPreferences(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void setStringSharedPreferences(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isInteger(String str) {
        return str != null && str.matches("-?\\d+");
    }

    /**
     * Upper-case hex, two digits a byte, no separator; null for null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Hex text, upper or lower case, to bytes; a trailing odd digit is dropped.
     */
    public static byte[] getHexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Hex pairs to the characters they code, e.g. "42" gives "B".
     */
    public static String hexString2String(String hex) {
        return new String(getHexBytes(hex));
    }

    /**
     * A 16-bit battery reading, four hex digits, as its decimal value in 10 mV, e.g. "0181" gives
     * "385". Text that is not hex comes back unchanged, so callers' isInteger check refuses it.
     */
    public static String hexPower2String(String hex) {
        try {
            return String.valueOf(Integer.parseInt(hex, 16));
        } catch (NumberFormatException e) {
            return hex;
        }
    }

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The size whose aspect ratio is nearest to width:height, the one nearest in width among
     * equals. Never null for a non-empty list.
     */
    public static Camera.Size getOptimalPhotoSize(List<Camera.Size> sizes, int width, int height) {
        double targetRatio = (double) width / height;
        Camera.Size optimal = null;
        for (Camera.Size size : sizes) {
            if (optimal == null) {
                optimal = size;
                continue;
            }
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            double bestDiff = Math.abs((double) optimal.width / optimal.height - targetRatio);
            if (ratioDiff < bestDiff || (ratioDiff == bestDiff
                    && Math.abs(size.width - width) < Math.abs(optimal.width - width))) {
                optimal = size;
            }
        }
        return optimal;
    }

    /**
     * Empties a folder, sub-folders included, and keeps the folder itself (it is made if missing).
     */
    public static void deleteAll(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteAll(file);
                }
                file.delete();
            }
        }
        dir.mkdirs();
    }

    public static void copyFileUsingFileChannels(File source, File dest) throws IOException {
        try (FileChannel inputChannel = new FileInputStream(source).getChannel();
             FileChannel outputChannel = new FileOutputStream(dest).getChannel()) {
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        }
    }

    /**
     * The file path behind a picked file's Uri, or null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The saved language, or the device's when none is saved.
     */
    public static Locale getAppLocale(Context context) {
        String language = getStringSharedPreferences(context, LANGUAGE_KEY, Locale.getDefault().getLanguage());
        if (Locale.CHINESE.getLanguage().equals(language)) {
            return Locale.SIMPLIFIED_CHINESE;
        }
        return Locale.ENGLISH.getLanguage().equals(language) ? Locale.ENGLISH : new Locale(language);
    }

    public static boolean isSameWithSetting(Activity activity) {
        Locale current = activity.getResources().getConfiguration().locale;
        return current != null && current.getLanguage().equals(getAppLocale(activity).getLanguage());
    }

    public static void saveLanguageSetting(Context context, Locale locale) {
        setStringSharedPreferences(context, LANGUAGE_KEY, locale.getLanguage());
        ((RobotApplication) context.getApplicationContext()).setCurrentLanguage(locale.getLanguage());
    }

    /**
     * Shows the context's resources, and the application's, in the locale, and saves it as the app
     * language, which the web pages read from the application.
     */
    public static void changeAppLanguage(Context context, Locale locale, boolean persist) {
        updateLocale(context.getResources(), locale);
        updateLocale(context.getApplicationContext().getResources(), locale);
        saveLanguageSetting(context, locale);
    }

    private static void updateLocale(Resources resources, Locale locale) {
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
