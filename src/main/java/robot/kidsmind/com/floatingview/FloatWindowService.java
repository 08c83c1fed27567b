/*
 * Runs as an Android service that listens for Bluetooth connection and data broadcasts and drives
 * the floating power window through BleWindowManager. On creation it registers its receiver, marks
 * itself open on RobotApplication and asks BluetoothLeServiceNew for the connected devices. While
 * a connection is reported, a single-thread scheduler keeps sending a fixed hex command back
 * through BluetoothLeServiceNew. Power and heartbeat broadcasts are parsed into a clamped power
 * value for the window. This happens only while the app is in the foreground and its top activity
 * is not on the excluded list.
 */
package robot.kidsmind.com.floatingview;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import robot.kidsmind.com.BluetoothLeServiceNew;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlobalUtil;

public class FloatWindowService extends Service {

    private static final String TAG = "FloatWindowService";

    /**
     * Replaced on each connected broadcast and shut down on destroy, so only the newest scheduler
     * keeps running its task.
     */
    private ScheduledExecutorService pool;
    /**
     * volatile because the scheduler thread reads it while the receiver changes it on the main
     * thread.
     */
    private volatile boolean ble_connected = false;
    /**
     * Filled in onCreate; isTopActivity reads it, so that check depends on onCreate having run.
     */
    private List<String> unDisplayActivityList = null;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // The same action reports both states; the boolean extra tells connected from
            // disconnected.
            if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                Logger.d(TAG, action + " received");
                ble_connected = intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false);
                if (ble_connected) {
                    // shutdown lets a running task finish but stops further runs before the new
                    // scheduler takes over; shutdownNow is the fallback if that throws.
                    if (null != pool) try {
                        pool.shutdown();
                    } catch (Exception e) {
                        pool.shutdownNow();
                    }

                    pool = Executors.newScheduledThreadPool(1);
                    // First run after 1.5 s, then every 10 s. A run writes only while still
                    // connected and while getBleCodeExeFlag returns 0, so after a disconnect the
                    // scheduler keeps ticking but sends nothing.
                    pool.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {

                            if (ble_connected && ((RobotApplication) getApplication()).getBleCodeExeFlag() == 0) {
                                writeBluetoothData("FF011B00");
                            }
                        }
                    }, 1500, 10000, TimeUnit.MILLISECONDS);
                } else {
                    // The scheduler is not stopped here; its task checks ble_connected and skips
                    // the write.
                    closeFloatingWindow();
                }
            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                closeFloatingWindow();
                ble_connected = false;
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER".equals(action)) {
                String power_msg = intent.getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA");
                // Needs at least the two-character state prefix; whatever follows is the power
                // value.
                if (power_msg == null || power_msg.length() < 2) {
                    return;
                }
                String powerState = power_msg.substring(0, 2);
                String powerData = power_msg.substring(2, power_msg.length());
                Logger.i(TAG, "powerState=" + powerState + ", powerData=" + powerData);

                boolean topActivityFlag = isTopActivity();
                if (!topActivityFlag) {
                    closeFloatingWindow(); //No need to show
                    return;
                }
                if (!BleWindowManager.isWindowShowing()) {
                    BleWindowManager.createSmallWindow(getApplicationContext());
                }

                if (GlobalUtil.isInteger(powerData)) {
                    int power = Integer.valueOf(powerData);
                    // Clamps into 350..420, and anything from 416 up becomes 420. So 417 shows as
                    // 100% and 300 as 0% under the window's percentage formula.
                    if(power < 350) {
                        power = 350;
                    }
                    else if(power >= 416) {
                        power = 420;
                    }
                    BleWindowManager.updateUsedPercent(power, "00", "00");
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_HEART".equals(action)) {
                String heart_msg = intent.getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA");
                if (heart_msg == null) {
                    return;
                }

                boolean topActivityFlag = isTopActivity();
                if (!topActivityFlag) {
                    closeFloatingWindow(); //No need to show
                    return;
                } else {
                    // The window is created before the length check, so even a heartbeat too short
                    // to parse still shows it.
                    if (!BleWindowManager.isWindowShowing()) {
                        BleWindowManager.createSmallWindow(getApplicationContext());
                    }

                    if (heart_msg.length() < 16) {
                        return;
                    }
                    // Characters 14-15 hold the command code. For code 07 the sensor type sits at
                    // 12-13, the sensor id at 4-9 and the hex power at 18-21, which is why at
                    // least 22 characters are required.
                    String cmd_msg = heart_msg.substring(14, 16);
                    if ("07".equals(cmd_msg) && heart_msg.length() >= 22) {
                        //Wireless sensor data
                        String wireless_power_msg = heart_msg.substring(18, 22);
                        String wireless_power = GlobalUtil.hexPower2String(wireless_power_msg);
                        String sensor_type = heart_msg.substring(12, 14);
                        String sensorId = heart_msg.substring(4, 10);
                        Logger.d(TAG, "sensorType= " + sensor_type + ", wireLessPowerData=" + wireless_power);
                        if (GlobalUtil.isInteger(wireless_power)) {
                            int wirePower = Integer.valueOf(wireless_power);
                            if(wirePower < 350) {
                                wirePower = 350;
                            }
                            else if(wirePower >= 416) {
                                wirePower = 420;
                            }
                            BleWindowManager.updateUsedPercent(wirePower, sensor_type, sensorId);
                        }
                    }
                }
            }
        }
    };

    /**
     * Forwards a hex command string to BluetoothLeServiceNew as a start-service intent; does
     * nothing while not connected.
     */
    private void writeBluetoothData(String message) {
        if (ble_connected) {
            Intent intent = new Intent(this, BluetoothLeServiceNew.class);
            intent.setAction("command.write.data");
            intent.putExtra("mWriteMsg", message);
            startService(intent);
        }
    }

    private void closeFloatingWindow() {
        if (BleWindowManager.isWindowShowing()) {
            BleWindowManager.removeSmallWindow(getApplicationContext());
        }
    }

    /**
     * Returns false when no processes are listed or when the top task's activity short class name
     * is on the excluded list. Otherwise it returns true when a process named after this package
     * has foreground importance.
     */
    private boolean isTopActivity() {
        boolean isTop = false;
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses.size() == 0) {
            return isTop;
        }

        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        String topActivity = taskInfo.get(0).topActivity.getShortClassName();
        Logger.i(TAG, "top activity name=" + topActivity);
        if(unDisplayActivityList.contains(topActivity)) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(getApplicationContext().getPackageName())) {
                isTop = true;
            }
        }
        return isTop;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.i(TAG, "onCreate");
        IntentFilter filter = new IntentFilter();
        filter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        filter.addAction("amarino.intent.action.CONNECTION_FAILED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_HEART");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER");
        registerReceiver(receiver, filter);

        ((RobotApplication)getApplication()).setFloatServiceOpen(true);
        Intent g_intent = new Intent(this, BluetoothLeServiceNew.class);
        g_intent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        // Sent after the receiver is registered, so an ACTION_CONNECTED_DEVICES broadcast that
        // comes in reply can still be heard.
        startService(g_intent);

        //Short class names of activities where the float window is not displayed
        unDisplayActivityList = new ArrayList<String>() {
            {
                add(".ai.AIImageClassifyActivity");

                add(".ai.AIBodySegActivity");

                add(".ai.AsrAutoChatActivity");

                add(".ai.servo.AsrControlServoActivity");

                add(".ai.servo.AIGestureServoActivity");

                add(".ai.servo.AIGestureCameraServoActivity");

                add(".ai.servo.AIEmotionServoActivity");

                add(".ai.servo.AIEmotionCameraServoActivity");

                add(".ai.servo.AsrFreeActivitiesServoActivity");

                add(".ai.servo.TfliteDetectorServoActivity");

                add(".ai.servo.AIPortraitServoActivity");

                add(".WebviewComPortraitActivity");
                add(".WebViewComLandActivity");
                add(".AIActivity");
                add(".ScratchExampleListActivity");
            }
        };
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver before closing the window and stopping the scheduler, so no
        // later broadcast can recreate the window.
        Logger.i(TAG, "FloatWindowService onDestroy");
        ((RobotApplication)getApplication()).setFloatServiceOpen(false);

        unregisterReceiver(receiver);
        closeFloatingWindow();
        if (null != pool) try {
            pool.shutdown();
        } catch (Exception e) {
            pool.shutdownNow();
        }
        super.onDestroy();
    }
}
