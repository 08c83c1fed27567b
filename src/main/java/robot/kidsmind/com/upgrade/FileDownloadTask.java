/*
 * Streams one URL to a file under apk/ in the activity's cache folder on the AsyncTask worker
 * thread, and publishes percent progress after each 8 KB chunk. The caller sets a
 * DownLoadingListener and may raise the canceled flag at any time. The read loop checks that flag
 * between chunks, and onPostExecute checks it again. A null result covers every failure: a non-200
 * status, an exception, or a stop.
 */
package robot.kidsmind.com.upgrade;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import robot.kidsmind.com.log.Logger;

/**
 * Downloads the new APK into the cache folder that the app's FileProvider shares (apk/). Progress,
 * success and failure reach the listener on the main thread; a cancelled download reports nothing.
 */
public class FileDownloadTask extends AsyncTask<String, Integer, File> {
    private static final String TAG = "FileDownloadTask";
    private final File folder;
    private DownLoadingListener progressListener;
    /**
     * This is volatile because the caller's thread writes it while the loop in doInBackground
     * reads it. It is a flag of this class, not AsyncTask's own cancel().
     */
    private volatile boolean canceled = false;

    public FileDownloadTask(Activity activity) {
        folder = new File(activity.getCacheDir(), "apk");
    }

    public void setProgressListener(DownLoadingListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    @Override
    protected File doInBackground(String... params) {
        HttpURLConnection connection = null;
        File file = null;
        try {
            String name = Uri.parse(params[0]).getLastPathSegment();
            // The URL's last path segment names the file, so .../app-2.apk gives apk/app-2.apk. A
            // URL with no segment falls back to update.apk, and an existing file of that name is
            // overwritten.
            file = new File(folder, name == null || name.isEmpty() ? "update.apk" : name);
            folder.mkdirs();
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status but 200 ends the task before the file is opened, so there is nothing to
            // delete.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // This is -1 when the server sends no length, and then no progress is published at
            // all.
            long total = connection.getContentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int read;
                while (!canceled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // The product is computed in long, so big files do not overflow. For
                        // example, 3 MB done of 12 MB gives 25.
                        publishProgress((int) (done * 100 / total));
                    }
                }
            }
            // A stopped loop leaves a partial file, which is removed so that only complete
            // downloads stay in apk/.
            if (canceled) {
                file.delete();
                return null;
            }
            return file;
        } catch (Exception e) {
            Logger.d(TAG, "download failed: " + e);
            if (file != null) {
                file.delete();
            }
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressListener != null) {
            progressListener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(File file) {
        // This is skipped when canceled, even if every byte had already arrived before the flag
        // was set.
        if (progressListener == null || canceled) {
            return;
        }
        if (file != null) {
            progressListener.downloadSuccess(file);
        } else {
            progressListener.downloadFail();
        }
    }

    public interface DownLoadingListener {
        void onProgress(int progress);

        void downloadSuccess(File file);

        void downloadFail();
    }
}
