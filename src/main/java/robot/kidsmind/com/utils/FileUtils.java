package robot.kidsmind.com.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Absolute path of name under the app's own storage (external files folder, or the internal
     * one when no external storage is mounted). A name whose last part has an extension is a file,
     * and its folders are made: "record/record_temp.amr" makes "record". Any other name is a
     * folder and is made itself: "v3detect", "record/release/". The path has no trailing slash.
     */
    public static String getFilePath(Context context, String name) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File file = new File(root, name);
        if (!name.endsWith("/") && file.getName().contains(".")) {
            file.getParentFile().mkdirs();
        } else {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * The file's text as UTF-8, or null when it is missing or cannot be read.
     */
    public static String readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readAll(in);
        } catch (IOException e) {
            Log.e(TAG, "readFile failed: " + path);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Replaces the file's content with content as UTF-8; null writes an empty file.
     */
    public static void writeFile(String path, String content) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            if (content != null) {
                out.write(content.getBytes("UTF-8"));
            }
        } catch (IOException e) {
            Log.e(TAG, "writeFile failed: " + path);
        } finally {
            close(out);
        }
    }

    /**
     * The text of an asset file as UTF-8.
     */
    public static String getFromAssets(Context context, String fileName) throws IOException {
        InputStream in = context.getAssets().open(fileName);
        try {
            return readAll(in);
        } finally {
            close(in);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
