/*
 * A small floating view that the user can drag and tap. Dragging moves the window by rewriting the
 * WindowManager.LayoutParams given through setParams, so setParams must run before the first
 * touch. A tap plays a sound and starts a Bluetooth connection to the brick. That first needs
 * Android 6.0 or later, an enabled adapter and location services on. Otherwise it resets or drops
 * any current connection, installs a result listener and calls connectDevices. Connect results are
 * shown as a toast and broadcast with extra_data 1 for success or 0 for failure.
 */
package robot.kidsmind.com.floatingview;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.blueutils.ConnectListener;
import robot.kidsmind.com.blueutils.SendingCodeUtils;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlobalUtil;

public class MpfFloatWindowSmallView extends RelativeLayout {

    /**
     * 记录小悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录小悬浮窗的高度
     */
    public static int viewHeight;

    private Activity activity;
    private WindowManager windowManager;
    private WindowManager.LayoutParams lp;
    /**
     * Offset from the finger's raw position to lp.x, kept so that lp.x = finger - offset while
     * dragging; for example, with lp.x 100 and a press at raw 130, the offset is 30, and moving to
     * 180 puts lp.x at 150.
     */
    private float mTouchStartX;
    private float mTouchStartY;
    /**
     * Raw finger position from the latest down or move event; the next press shifts the offsets by
     * the distance from here.
     */
    private float lastRawX;
    private float lastRawY;
    /**
     * Raw position at press, compared with the release position to tell a tap from a drag.
     */
    private float downRawX;
    private float downRawY;
    /**
     * False until the first press, which derives the offsets from lp rather than from lastRawX and
     * lastRawY.
     */
    private boolean initViewPlace = false;

    public MpfFloatWindowSmallView(final Activity context) {
        super(context);
        activity = context;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.mpf_float_window_small, this);
        View view = findViewById(R.id.mpf_small_window_layout);
        // The static size is overwritten from the inflated layout each time a view is built.
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;

        Logger.d("MpfFloatWindowSmallView init");
        view.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        // On the first press the offsets are still 0, so += sets them to finger
                        // minus lp position.
                        if(!initViewPlace) {
                            initViewPlace = true;
                            mTouchStartX += event.getRawX() - lp.x;
                            mTouchStartY += event.getRawY() - lp.y;
                        } else {
                            // Later gestures shift the offset by the distance from the last press
                            // or move point, keeping it equal to finger minus lp.x.
                            mTouchStartX += event.getRawX() - lastRawX;
                            mTouchStartY += event.getRawY() - lastRawY;
                        }
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves record the finger and recompute lp, so the window follows the
                        // finger.
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        updateViewPosition();
                        break;
                    case MotionEvent.ACTION_UP:
                        // For example, a press at (200, 300) and a release at (203, 298) differ by
                        // 3 and 2, both under 5, so this counts as a tap and opens the Bluetooth
                        // flow.
                        float upRawX = event.getRawX();
                        float upRawY = event.getRawY();
                        Logger.d("touch", "x1=" + downRawX + ", y1=" + downRawY + ", x2=" + upRawX + ", y2=" + upRawY);
                        // 移动距离很小时视为点击
                        if(Math.abs(upRawX - downRawX) < 5 && Math.abs(upRawY - downRawY) < 5) {
                            openBlePage();
                        }
                        break;
                 }
                // Returning true consumes the press, so this listener keeps getting the move and
                // up events of the gesture.
                return true;
            }
        });
    }

    // 打开蓝牙配置界面
    private void openBlePage() {
        ((RobotApplication) activity.getApplicationContext()).playAudio("click.mp3");
        // Below API 23 the flow stops at a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(activity, getResources().getString(R.string.android_version_unsupported), Toast.LENGTH_LONG).show();
        } else {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // 判断蓝牙设备是否开启
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                // enable() returns before the adapter is on, so the method stops here, and the
                // user taps again once it is ready.
                bluetoothAdapter.enable();
                Toast.makeText(activity, getResources().getString(R.string.wait_for_ble_open), Toast.LENGTH_LONG).show();
                return;
            }
            // With location off, a toast shows and the location settings screen opens 2 seconds
            // later with request code 3, which comes back to the activity's onActivityResult.
            if (!GlobalUtil.isLocationEnable(activity)) {
                Toast.makeText(activity, getResources().getString(R.string.open_ble_tips), Toast.LENGTH_LONG).show();
                // 延迟打开位置服务设置界面
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivityForResult(intent, 3);
                    }
                }, 2000);
            }else {
                Toast.makeText(activity, R.string.mpf_restart_tips, Toast.LENGTH_SHORT).show();
                if(SendingCodeUtils.getInstance().isConnecting()) {
                    // An existing connection to a brick of version 2 is reset and the calling
                    // thread pauses 500 ms; other versions are disconnected.
                    if(((RobotApplication)(activity.getApplicationContext())).getMpfBrickVersion() == 2) {
                        SendingCodeUtils.getInstance().reset();
                        Logger.d("SendingCodeUtils.getInstance().reset()");
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        SendingCodeUtils.getInstance().disConnect();
                        Logger.d("SendingCodeUtils.getInstance().disConnect()");
                    }
                }

                // The listener is replaced before connectDevices, so this attempt's result comes
                // to these callbacks.
                SendingCodeUtils.getInstance().setConnectListener(new ConnectListener() {
                    @Override
                    public void connectSuccess(byte[] data) {
                        if(data != null) {
                            ((RobotApplication) (activity.getApplicationContext())).setMpfBrickVersion(data[7]);
                            Logger.d("mpf connect success, data[7]=" + data[7]);
                        } else {
                            ((RobotApplication) (activity.getApplicationContext())).setMpfBrickVersion(0);
                            Logger.d("mpf connect success by hand");
                        }
                        Toast.makeText(activity, R.string.mpf_connect_tips_success, Toast.LENGTH_LONG).show();
                        ((RobotApplication)(activity.getApplicationContext())).playAudio("bluetooth.mp3");
                        // Broadcasts the connection state with extra_data 1; the failure path
                        // sends 0 on the same action.
                        Intent intent = new Intent("mpf.broadcast.bluetooth.robot.kidsmind.com");
                        intent.putExtra("extra_data", 1);
                        activity.sendBroadcast(intent);
                    }

                    @Override
                    public void connectFail() {
                        Logger.d("mpf connect fail");
                        Toast.makeText(activity, R.string.mpf_connect_tips_fail, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent("mpf.broadcast.bluetooth.robot.kidsmind.com");
                        intent.putExtra("extra_data", 0);
                        activity.sendBroadcast(intent);
                        // A failed attempt is disconnected after the broadcast.
                        SendingCodeUtils.getInstance().disConnect();
                    }
                });
                SendingCodeUtils.getInstance().connectDevices();
            }
        }
    }

    /**
     * 设置LayoutParams，用于更新此view的位置
     */
    public void setParams(WindowManager.LayoutParams params) {
        lp = params;
    }

    /**
     * 根据手指的移动更新此小悬浮窗view的位置
     */
    private void updateViewPosition() {
        // Uses the offsets from the last press, so the window's corner stays at the same distance
        // from the finger.
        lp.x = (int) (lastRawX - mTouchStartX);
        lp.y = (int) (lastRawY - mTouchStartY);
        windowManager.updateViewLayout(this, lp);
    }
}
