/*
 * Plays each user job on the Bluetooth screens from start to end: saving and finding boards,
 * connecting, writing commands, reading notified frames, binding sensors, the battery window and
 * running a drawn path. Helpers from BluetoothTestCase start the service, accept a connection for
 * given UUIDs and return its gatt, send service commands, notify frames, and read back broadcasts
 * and written data. pump returns the list the tests compare against the frames sent. Robolectric's
 * Bluetooth shadows play the robot's side, so each step is driven by hand and followed by looper
 * idling.
 */
package robot.kidsmind.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import robot.kidsmind.com.blueutils.CbrickNewBleUtil;
import robot.kidsmind.com.entity.BTDevice;
import robot.kidsmind.com.entity.Wireless;
import robot.kidsmind.com.floatingview.BleWindowManager;
import robot.kidsmind.com.floatingview.FloatWindowService;

/** One test per job of the Bluetooth screens, the robot played through the Bluetooth shadows. */
public class BluetoothJobsTest extends BluetoothTestCase {

    /**
     * Hands the device to every LE scan callback registered with the adapter, with RSSI -40 and an
     * empty scan record, then runs the main looper so posted UI updates show; with no scan running
     * it does nothing.
     */
    private void advertise(BluetoothDevice device) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -40, new byte[0]);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void savedBoardShowsOnlineConnectsWritesAndReportsItsFrames() {
        // The board is saved before the screen is built, so its row is already listed at setup;
        // the advertisement then marks that row Online.
        startBleService(0);
        app().getDatabaseHelper().getBleDbAdapter().createDevice(new BTDevice(-1, ADDR, "Board", null, "V2"));
        DeviceMainBLEActivity activity = Robolectric.buildActivity(DeviceMainBLEActivity.class).setup().get();
        pump();
        BluetoothDevice device = adapter.getRemoteDevice(ADDR);
        shadowOf(device).setName("Board");
        advertise(device);
        assertEquals("Online", text(row(activity, R.id.list_manage), R.id.status_tips));

        // The connect click reaches the service through pump; accept then completes the connection
        // with the board service and characteristic UUIDs.
        row(activity, R.id.list_manage).findViewById(R.id.connect_btn).performClick();
        pump();
        BluetoothGatt gatt = accept(BOARD, BOARD_WRITE, BOARD_NOTIFY);
        Intent connected = lastBroadcast(CONNECTED);
        assertEquals(ADDR, connected.getStringExtra(ADDRESSES));
        // State code 1 marks a connect; the disconnect paths in these tests see 0.
        assertEquals(1, connected.getIntExtra(STATE_CODE, 0));
        assertEquals("Disconnect", text(row(activity, R.id.list_manage), R.id.connect_btn));

        // The command text is written to the board as is.
        command("command.write.data", "mWriteMsg", "FF011302FAFA");
        assertEquals("FF011302FAFA", written(gatt));

        // A notified frame leads to the power broadcast, whose extra is compared as a string.
        notifyFrame(gatt, "FE0106010181");
        assertEquals("01385", extra(lastBroadcast("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER")));
    }

    @Test
    public void discoveredBoardIsSavedAndListed() {
        startBleService(6);
        ActivityController<DeviceMainBLEActivity> main = Robolectric.buildActivity(DeviceMainBLEActivity.class).setup();
        // The main screen starts discovery for a result at setup; the discovery screen is built
        // from that same intent.
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        DeviceDiscoveryBLEActivity discovery = Robolectric.buildActivity(DeviceDiscoveryBLEActivity.class, request).setup().get();
        BluetoothDevice device = adapter.getRemoteDevice(ADDR);
        shadowOf(device).setName("UART-Board");
        advertise(device);
        // A second, unnamed device is also advertised, and the list still holds one row.
        advertise(adapter.getRemoteDevice("66:55:44:33:22:11"));
        ListView found = discovery.findViewById(R.id.list_discovery);
        assertEquals(1, found.getAdapter().getCount());

        // The result is handed back to the main screen by hand, and that screen saves and lists
        // the board.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(discovery).getResultCode());
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(discovery).getResultIntent());

        BTDevice saved = app().getDatabaseHelper().getBleDbAdapter().fetchAllDevices("VScode").get(0);
        assertEquals(ADDR, saved.getAddress());
        assertEquals("UART-Board", saved.getName());
        // The address text has five leading characters, so characters 5 to 13 hold the first eight
        // of ADDR.
        assertEquals(ADDR.substring(0, 8), text(row(main.get(), R.id.list_manage), R.id.device_address).substring(5, 13));
    }

    @Test
    public void cbrickConnectsDrivesItsMotorsReadsItsSensorsAndDisconnects() {
        DeviceMainCbrickNewActivity activity = connectSavedCbrick();
        BluetoothGatt gatt = accept(FEE0, FEE2, FEE1);
        assertEquals(ADDR, lastBroadcast(CONNECTED).getStringExtra(ADDRESSES));
        assertEquals("Disconnect", text(row(activity, R.id.list_manage), R.id.connect_btn));

        // After one second the cbrick has been sent STOP_FRAME without any command.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(STOP_FRAME, written(gatt));
        // A motor command given as values joined by & becomes the frame compared below.
        command("command.write.data", "mWriteMsg", "100&-50&2");
        assertEquals("FAF9F8F7F537008080D000008000", written(gatt));

        // One notified frame sets ultrasonic, leftRids and infrared on the shared singleton.
        notifyFrame(gatt, "FAF9F8F71E00005A64");
        assertEquals(30, CbrickNewBleUtil.getInstance().ultrasonic);
        assertEquals(0x5A, CbrickNewBleUtil.getInstance().leftRids);
        assertEquals(0x64, CbrickNewBleUtil.getInstance().infrared);

        // A second click on the same button disconnects: state code 0, and the button reads
        // Connect again.
        row(activity, R.id.list_manage).findViewById(R.id.connect_btn).performClick();
        pump();
        assertEquals(0, lastBroadcast(CONNECTED).getIntExtra(STATE_CODE, -1));
        assertEquals("Connect", text(row(activity, R.id.list_manage), R.id.connect_btn));
    }

    @Test
    public void announcedSensorIsListedAndBound() {
        BluetoothGatt gatt = connectedBoard(0);
        ActivityController<SensorDiscoveryActivity> screen = Robolectric.buildActivity(SensorDiscoveryActivity.class).setup();
        // Opening sensor discovery sends exactly one frame, which reaches the gatt.
        assertEquals(Collections.singletonList("FF01100102"), pump());
        assertEquals("FF01100102", written(gatt));

        // An announce frame adds one sensor row; clicking it and confirming sends a bind frame,
        // and the sensor is stored with version B1210.
        notifyFrame(gatt, "FE030A04A1B2C3020106000000004201020A");
        ListView list = screen.get().findViewById(R.id.list_sensor);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Collections.singletonList("FF02000803A1B2C302010600"), pump());
        assertEquals("FF02000803A1B2C302010600", written(gatt));
        assertEquals("B1210", app().getWirelessSensorDeviceMap().get("A1B2C3").getSensorVersion());

        // Closing the screen sends one more frame.
        screen.pause().stop().destroy();
        assertEquals(Collections.singletonList("FF01100101"), pump());
    }

    @Test
    public void batteryWindowShowsBoardAndSensorPower() {
        BluetoothGatt gatt = connectedBoard(0);
        // The process and task lists are set so the floating window service sees the app in the
        // foreground with MainActivity on top.
        ActivityManager am = app().getSystemService(ActivityManager.class);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app().getPackageName(), "robot.kidsmind.com.MainActivity");
        shadowOf(am).setTasks(Collections.singletonList(task));
        ServiceController<FloatWindowService> floating = Robolectric.buildService(FloatWindowService.class).create();
        pump();

        // A board power frame shows the window with the board at 50%.
        notifyFrame(gatt, "FE0106010181");
        assertTrue(BleWindowManager.isWindowShowing());
        WindowManager wm = app().getSystemService(WindowManager.class);
        View window = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0);
        assertEquals("50%", text(window, R.id.percent0));
        assertEquals(50, ((ProgressBar) window.findViewById(R.id.progress0)).getProgress());

        // The sensor is registered first, then its frame fills the slot-2 views with 42% and makes
        // them visible.
        app().getWirelessSensorDeviceMap().put("A1B2C3", new Wireless("A1B2C3", "01", "B120"));
        notifyFrame(gatt, "FE030A04A1B2C302010700017C");
        assertEquals("42%", text(window, R.id.percent2));
        assertEquals(View.VISIBLE, window.findViewById(R.id.power_layout2).getVisibility());

        // After the disconnect and 600 ms the window is gone; the service is destroyed at the end.
        command("command.disconnecting.server");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(BleWindowManager.isWindowShowing());
        floating.destroy();
    }

    @Test
    public void drawnPathRunsAsMovementAndDelayCommands() throws Exception {
        BluetoothGatt gatt = connectedBoard(0);
        PathControlActivity activity = Robolectric.buildActivity(PathControlActivity.class).setup().get();
        pump();
        View canvas = ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(0);
        // Draws a straight stroke from (100,300) to (250,300) in 50 px steps, then taps at
        // (252,302) next to its end, before a delay is chosen and confirmed.
        touch(canvas, MotionEvent.ACTION_DOWN, 100, 300);
        for (int x = 150; x <= 250; x += 50) {
            touch(canvas, MotionEvent.ACTION_MOVE, x, 300);
        }
        touch(canvas, MotionEvent.ACTION_UP, 250, 300);
        touch(canvas, MotionEvent.ACTION_DOWN, 252, 302);
        touch(canvas, MotionEvent.ACTION_UP, 252, 302);
        activity.delaySetting(activity.findViewById(R.id.setting_pars).findViewWithTag("delay_0"));
        activity.parSettingConfirm(null);

        activity.findViewById(R.id.start_btn).performClick();
        List<String> sent = new ArrayList<>();
        // The path runs in real time, so each round sleeps, idles the looper and collects the
        // frames, until the Path finished toast or 100 rounds (at least 4 s of sleep).
        for (int i = 0; i < 100 && !"Path finished".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(40);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sent.addAll(pump());
        }
        // Movement, a movement carrying the delay, stop, 0000 and a final stop, in this order; the
        // gatt's last write is that stop.
        assertEquals(Arrays.asList("FF010802FAFA", "FF011302FAFAd900", "FF010900", "0000", "FF010900"), sent);
        assertEquals("FF010900", written(gatt));
    }
}
