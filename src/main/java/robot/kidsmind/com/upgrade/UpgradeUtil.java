/*
 * Decides whether to offer an app update and then drives the download and the install. The
 * constructor reads the installed versionCode of the activity's package. checkUpgrade compares
 * that code with the versionCode string of the UpgradeEntity held by RobotApplication and shows
 * UpdateDialog when the remote code is larger; otherwise it shows an "already latest" toast, but
 * only if isNeedToast is set. Confirming the dialog starts a FileDownloadTask on the entity's uri,
 * and a successful download is handed to installApk, which opens the package installer.
 */
package robot.kidsmind.com.upgrade;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;

/**
 * 版本更新工具类
 */
public class UpgradeUtil {
    private static String TAG = "UpgradeUtil";
    /**
     * Installed versionCode; it stays 0 if the package lookup fails, so then any remote
     * versionCode above 0 counts as newer.
     */
    private int versionCode = 0;
    private Activity activity;
    private boolean isNeedToast = false;

    /**
     * isNeedToast is unboxed on assignment, so it must not be null; true makes checkUpgrade report
     * "already latest" with a toast, false keeps that case silent.
     */
    public UpgradeUtil(Activity activity, Boolean isNeedToast) {
        super();
        this.activity = activity;
        try {
            this.versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.isNeedToast = isNeedToast;
    }

    public void checkUpgrade() {
        RobotApplication application = (RobotApplication) activity.getApplication();
        UpgradeEntity upgradeEntity = application.getUpgradeEntity();

        // With no entity stored in the application, the check behaves as if there were no update.
        if (upgradeEntity != null) {
            String versionCodeTemp = upgradeEntity.getVersionCode();
            // Only null becomes "0". An empty string, which the parser returns for an empty
            // versionCode element, reaches parseInt and throws NumberFormatException, as does
            // non-numeric text. Example: installed 12 with remote "13" shows the dialog; remote
            // "12" does not.
            if (versionCodeTemp == null) {
                versionCodeTemp = "0";
            }
            if (versionCode < Integer.parseInt(versionCodeTemp)) {
                showUpdateDialog(upgradeEntity.getUri(), upgradeEntity.getChangeLog(), upgradeEntity.getVersionName());
            } else {
                //如果不是定时自动更新的情况，需要弹出提示，提示已经为最新版本
                if (isNeedToast)
                    Toast.makeText(activity, R.string.app_latested, Toast.LENGTH_LONG)
                            .show();
            }
        } else {
            //如果不是定时自动更新的情况，需要弹出提示，提示已经为最新版本
            if (isNeedToast)
                Toast.makeText(activity, R.string.app_latested, Toast.LENGTH_LONG)
                        .show();
        }
    }

    private void showUpdateDialog(String updateUri, String changeLog, String version) {

        // One task is shared by both button callbacks, so cancel reaches the same task that ok
        // starts.
        final FileDownloadTask task = new FileDownloadTask(activity);

        final UpdateDialog dialog = new UpdateDialog(activity, R.style.FullDialogTheme);

        dialog.show();

        dialog.setUpgradeDesc(changeLog);
        dialog.setVersion(version);

        dialog.setBtnListener(new UpdateDialog.BtnListener() {

            @Override
            public void okClick() {

                dialog.dismiss();

                Toast.makeText(activity, activity.getString(R.string.download_back),
                        Toast.LENGTH_LONG).show();

                FileDownloadTask.DownLoadingListener myDownLoadLister = new FileDownloadTask.DownLoadingListener() {

                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void downloadSuccess(File file) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        if (Build.VERSION.SDK_INT >= 24) {// 在7.0或以上系统中，需要这样使用
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Uri contentUri = FileProvider.getUriForFile(activity, "robot.kidsmind.com.fileProvider", file);
                            i.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        } else {
                            i.setDataAndType(Uri.fromFile(file),
                                    "application/vnd.android.package-archive");
                        }
                        PendingIntent.getActivity(activity, 0, i,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        // The installer is launched only for an existing regular file; otherwise
                        // the success callback ends with no message.
                        if (file.exists() && file.isFile()) {
                            installApk(activity, file);
                        }
                    }

                    @Override
                    public void downloadFail() {
                        Toast.makeText(activity, activity.getString(R.string.download_error), Toast.LENGTH_LONG).show();
                    }
                };
                task.setProgressListener(myDownLoadLister);
                task.execute(updateUri);
            }

            @Override
            public void cancelClick() {
                // Calls setCanceled on the same task the ok button would start.
                task.setCanceled(true);
            }
        });
    }

    public void installApk(Activity activity, File updateFile) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 24) {// 在7.0或以上系统中，需要这样使用
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(activity, "robot.kidsmind.com.fileProvider", updateFile);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            install.setDataAndType(Uri.fromFile(updateFile),
                    "application/vnd.android.package-archive");
        }
        activity.startActivity(install);
    }
}
