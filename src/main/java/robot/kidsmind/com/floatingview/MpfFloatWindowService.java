/*
 * Shows or hides the app's small floating window. The choice depends on whether the app's own
 * process is in the foreground and the top activity is not on an exclusion list. onCreate starts a
 * one-thread scheduled pool that every 5 seconds posts message 1 to a handler on the main thread.
 * The handler runs isTopActivity and then calls openFloatingWindow or closeFloatingWindow. A
 * client binds, gets the service through MyBinder and calls setMainActivity first, because the
 * window calls pass that activity to MpfWindowManager. onDestroy removes any queued check, closes
 * the window and shuts the pool down.
 */
package robot.kidsmind.com.floatingview;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.log.Logger;

public class MpfFloatWindowService extends Service {

    private static final String TAG = "MpfFloatWindowService";
    /**
     * Short class names, such as ".SelectRobotActivity", of activities during which the window is
     * hidden; filled at the end of onCreate.
     */
    private List<String> unDisplayActivityList = null;

    /**
     * Set by the bound client and passed to every MpfWindowManager create and remove call; it
     * stays null until setMainActivity runs.
     */
    private Activity activity;
    private MpfFloatWindowServiceHandler mHandler;
    private ScheduledExecutorService pool;

    private MyBinder binder = new MyBinder();

    /**
     * Holds the service weakly so queued messages do not keep a destroyed service reachable; a
     * cleared reference, or a service whose pool onDestroy has shut down, drops the message.
     */
    private static class MpfFloatWindowServiceHandler extends Handler {
        private final WeakReference<MpfFloatWindowService> mTarget;
        MpfFloatWindowServiceHandler(MpfFloatWindowService target) {
            mTarget = new WeakReference<>(target);
        }
        @Override
        public void handleMessage(Message msg) {
            MpfFloatWindowService service = mTarget.get();
            if (service == null || service.pool.isShutdown()) {
                return;
            }
            // What 1 is the periodic visibility check posted by the pool task; no other what value
            // is handled.
            switch (msg.what) {
                case 1:
                    if(!service.isTopActivity()) {
                        service.closeFloatingWindow();
                    } else {
                        service.openFloatingWindow();
                    }
                    break;
                default:
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i(TAG, "MpfFloatWindowService onStartCommand");
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.i(TAG, "MpfFloatWindowService onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.i(TAG, "MpfFloatWindowService onUnbind");
        // Returning false means onRebind is not called when a client binds again later.
        return false;
    }

    public void setMainActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The isWindowShowing guard lets each 5-second tick call this freely without adding a second
     * window.
     */
    public void openFloatingWindow() {
        if (!MpfWindowManager.isWindowShowing()) {
            MpfWindowManager.createSmallWindow(activity);
        }
    }
    public void closeFloatingWindow() {
        if (MpfWindowManager.isWindowShowing()) {
            MpfWindowManager.removeSmallWindow(activity);
        }
    }

    /**
     * True only when the top task's activity is not excluded and some foreground process is named
     * after this package; for example, a top ".SelectRobotActivity" gives false, so the tick
     * closes the window.
     */
    private boolean isTopActivity() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses.size() == 0) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> runTaskList = activityManager.getRunningTasks(1);
        ComponentName topActivity = runTaskList.get(0).topActivity;
        String topShortClassName = topActivity.getShortClassName();
        Logger.i(TAG, "top activity name=" + topShortClassName);
        if(unDisplayActivityList.contains(topShortClassName)) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcess.processName.equals(getApplicationContext().getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "MpfFloatWindowService onCreate");
        mHandler = new MpfFloatWindowServiceHandler(this);
        ((RobotApplication) getApplication()).setMpfFloatServiceOpen(true);

        // 定时任务管理
        if(pool != null) {
            try {
                pool.shutdown();
            } catch (Exception e) {
                pool.shutdownNow();
            }
        }
        // A single thread, so ticks never overlap.
        pool = Executors.newScheduledThreadPool(1);

        // Each tick runs on the pool thread, drops any still-pending check and queues a fresh one
        // 100 ms later, so at most one check waits at a time; the first tick fires at once, then
        // every 5000 ms.
        pool.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessageDelayed(1, 100);
            }
        }, 0, 5000, TimeUnit.MILLISECONDS);

        // The list can be filled after scheduling because onCreate runs on the main thread, and
        // the handler cannot process the first check until onCreate returns.
        unDisplayActivityList = new ArrayList<String>() {{
                add(".ai.AIImageClassifyActivity");
                add(".ai.AIBodySegActivity");
                add(".ai.AsrAutoChatActivity");
                add(".WebviewComPortraitActivity");
                add(".WebViewComLandActivity");
                add(".SelectRobotActivity");
                add(".UserInstructionActivity");
            }
        };
    }

    @Override
    public void onDestroy() {
        Logger.i(TAG, "MpfFloatWindowService onDestroy");
        ((RobotApplication) getApplication()).setMpfFloatServiceOpen(false);
        // Removing the queued check before closing keeps a pending tick from reopening the window.
        mHandler.removeMessages(1);
        closeFloatingWindow();

        // After shutdown, isShutdown is true, so the handler drops any message the last tick may
        // still have posted.
        if(pool != null) {
            try {
                pool.shutdown();
            } catch (Exception e) {
                pool.shutdownNow();
            }
        }

        super.onDestroy();
    }

    /**
     * Hands the bound client the service instance itself, so it can call setMainActivity and the
     * open and close methods directly.
     */
    public class MyBinder extends Binder {
        public MpfFloatWindowService getService() {
            return MpfFloatWindowService.this;
        }
    }
}
