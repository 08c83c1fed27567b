/*
 * Pins down the rules under the Bluetooth jobs: which notified frames turn into broadcasts, sensor
 * maps and toasts, and how heartbeat timeouts, disconnects, reconnects and failed connects behave.
 * It also covers list rows that keep their connect state while rows are removed or scrolled, scan
 * callbacks on other threads, cbrick service discovery and writes, and the path panels. Most tests
 * begin connected through connectedBoard and drive the service with notifyFrame and command.
 * Timer-driven rules are polled in real time with Thread.sleep, because they do not run on the
 * main looper.
 */
package robot.kidsmind.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import robot.kidsmind.com.entity.BTDevice;
import robot.kidsmind.com.entity.Wireless;

/** The frame rules, state changes and error paths the Bluetooth jobs rest on. */
public class BluetoothRulesTest extends BluetoothTestCase {

    @Test
    public void boardFramesAreParsedByType() {
        BluetoothGatt gatt = connectedBoard(0);
        int before = broadcasts(DATA).size();
        // The power frame that other tests accept, with a different first byte, and a three-byte
        // frame both produce no data or power broadcast.
        notifyFrame(gatt, "0A0106010181");
        notifyFrame(gatt, "FE0106");
        assertEquals(before, broadcasts(DATA).size());
        assertNull(lastBroadcast("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER"));

        // A longer power frame gives the same power extra and also records the main-board version
        // B1210.
        notifyFrame(gatt, "FE010A010181044201020A");
        assertEquals("01385", extra(lastBroadcast("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER")));
        assertEquals("B1210", app().getMainBoardVersion());

        // For this wired frame the broadcast drops the last byte (FE0406050600FF becomes
        // FE0406050600), and port 05 leaves the wired map.
        app().getWiredSensorDeviceMap().put("05", "1");
        notifyFrame(gatt, "FE0406050600FF");
        assertEquals("FE0406050600", extra(lastBroadcast(DATA)));
        assertFalse(app().getWiredSensorDeviceMap().containsKey("05"));

        // This frame clears port 04 from the four-pin map only, keeps it in the wired map, and
        // shows the asleep toast for port 1.
        app().getFourPinSensorDeviceMap().put("04", "01");
        app().getWiredSensorDeviceMap().put("04", "1");
        notifyFrame(gatt, "FE050A04FB0500010000");
        assertFalse(app().getFourPinSensorDeviceMap().containsKey("04"));
        assertTrue(app().getWiredSensorDeviceMap().containsKey("04"));
        assertEquals("Sensor on port 1 is asleep", ShadowToast.getTextOfLatestToast());

        // A registered sensor's frame is broadcast with its fourth byte changed from 04 to 03; the
        // sensor is then removed and an offline toast shows.
        app().getWirelessSensorDeviceMap().put("A1B2C3", new Wireless("A1B2C3", "01", "B120"));
        notifyFrame(gatt, "FE030A04A1B2C3020108");
        assertEquals("FE030A03A1B2C3020108", extra(lastBroadcast(DATA)));
        assertFalse(app().getWirelessSensorDeviceMap().containsKey("A1B2C3"));
        assertEquals("Distance sensor went offline", ShadowToast.getTextOfLatestToast());

        // A further frame for the now removed sensor, ending in 05, brings no broadcast.
        before = broadcasts(DATA).size();
        notifyFrame(gatt, "FE030A04A1B2C3020105");
        assertEquals(before, broadcasts(DATA).size());
    }

    @Test
    public void uartBoardFramesBecomeTypeValuePairs() {
        // On this board kind, AA47BB01 becomes 47&01: the byte after AA and the byte after BB
        // joined with &.
        BluetoothGatt gatt = connectedBoard(6);
        notifyFrame(gatt, "AA47BB01");
        assertEquals("47&01", extra(lastBroadcast(DATA)));
        // AA54BB00 leads to the low-battery toast.
        notifyFrame(gatt, "AA54BB00");
        assertEquals("Battery low, please charge", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sensorWithoutHeartbeatIsDroppedAndAnnouncedInAFullFrame() throws Exception {
        BluetoothGatt gatt = connectedBoard(0);
        app().getWirelessSensorDeviceMap().put("A1B2C3", new Wireless("A1B2C3", "01", "B120"));
        // The heartbeat timeout runs off the main looper, so the map is polled up to 60 times 50
        // ms, about 3 s. A further 100 ms and a looper idle then deliver the write and the
        // broadcast.
        for (int i = 0; i < 60 && app().getWirelessSensorDeviceMap().containsKey("A1B2C3"); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals("FF02000803A1B2C302010900", written(gatt));
        String frame = extra(lastBroadcast(DATA));
        assertTrue(frame.startsWith("FE03"));
        // The dropped sensor's announce frame holds its address at characters 8 to 14, its type 01
        // at 16 to 18 and 08 at 18 to 20.
        assertEquals("A1B2C3", frame.substring(8, 14));
        assertEquals("01", frame.substring(16, 18));
        assertEquals("08", frame.substring(18, 20));
    }

    @Test
    public void everySensorWithoutHeartbeatIsDropped() throws Exception {
        connectedBoard(0);
        app().getWirelessSensorDeviceMap().put("A1B2C3", new Wireless("A1B2C3", "01", "B120"));
        app().getWirelessSensorDeviceMap().put("D4E5F6", new Wireless("D4E5F6", "02", "B120"));
        // Two sensors registered together are both dropped within the same 3 s window.
        for (int i = 0; i < 60 && !app().getWirelessSensorDeviceMap().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(app().getWirelessSensorDeviceMap().isEmpty());
    }

    @Test
    public void disconnectDropsSensorsFirstAndReconnectReplaysThem() {
        BluetoothGatt gatt = connectedBoard(0);
        app().getWirelessSensorDeviceMap().put("A1B2C3", new Wireless("A1B2C3", "01", "B120"));
        command("command.disconnecting.server");
        // The sensor frame is written at once on the disconnect command, before the 600 ms after
        // which state 0 is broadcast and the gatt is closed.
        assertEquals("FF02000803A1B2C302010900", written(gatt));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(0, lastBroadcast(CONNECTED).getIntExtra(STATE_CODE, -1));
        assertTrue(shadowOf(gatt).isClosed());

        // Reconnecting to the same address writes that same sensor frame again on the new gatt.
        command("command.connecting.server", "mDeviceAddress", ADDR, "mDeviceName", "Board");
        BluetoothGatt again = accept(BOARD, BOARD_WRITE, BOARD_NOTIFY);
        assertEquals(1, lastBroadcast(CONNECTED).getIntExtra(STATE_CODE, -1));
        assertEquals("FF02000803A1B2C302010900", written(again));
    }

    @Test
    public void failedConnectIsRetriedOnceThenReported() {
        startBleService(0);
        command("command.connecting.server", "mDeviceAddress", ADDR, "mDeviceName", "Board");
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDR)).getBluetoothGatts();
        // After the first status-133 failure a second gatt is opened and no failure is broadcast;
        // only the second failure brings the broadcast and toast.
        shadowOf(gatts.get(0)).getGattCallback().onConnectionStateChange(gatts.get(0), 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(2, gatts.size());
        assertNull(lastBroadcast("amarino.intent.action.CONNECTION_FAILED"));
        shadowOf(gatts.get(1)).getGattCallback().onConnectionStateChange(gatts.get(1), 133, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        assertEquals(ADDR, lastBroadcast("amarino.intent.action.CONNECTION_FAILED").getStringExtra(ADDRESSES));
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void powerOffWritesItsCommandThenDisconnects() {
        startBleService(0);
        app().getDatabaseHelper().getBleDbAdapter().createDevice(new BTDevice(-1, ADDR, "Board", null, "V2"));
        DeviceMainBLEActivity activity = Robolectric.buildActivity(DeviceMainBLEActivity.class).setup().get();
        pump();
        row(activity, R.id.list_manage).findViewById(R.id.connect_btn).performClick();
        pump();
        BluetoothGatt gatt = accept(BOARD, BOARD_WRITE, BOARD_NOTIFY);
        ListView list = activity.findViewById(R.id.list_manage);
        // An item click on the connected row opens a dialog; confirming writes FF011400 and
        // nothing else.
        list.performItemClick(row(activity, R.id.list_manage), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Collections.singletonList("FF011400"), pump());
        assertEquals("FF011400", written(gatt));
        // The disconnect that follows the power-off write needs a pump and 600 ms more before the
        // row reads Connect.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        pump();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("Connect", text(row(activity, R.id.list_manage), R.id.connect_btn));
    }

    @Test
    public void boardScreenOpenedForAnotherRobotStartsEmptyAndTakesAFoundBoard() {
        startBleService(7);
        app().getDatabaseHelper().getBleDbAdapter().createDevice(new BTDevice(-1, ADDR, "Board", null, "V2"));
        DeviceMainBLEActivity activity = Robolectric.buildActivity(DeviceMainBLEActivity.class).setup().get();
        pump();
        ListView list = activity.findViewById(R.id.list_manage);
        // With service kind 7 the saved V2 board is not listed, and discovery is started at once
        // for a result.
        assertEquals(0, list.getAdapter().getCount());
        Intent discovery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DeviceDiscoveryBLEActivity.class.getName(), discovery.getComponent().getClassName());
        BTDevice found = new BTDevice(-1, "66:55:44:33:22:11", "Found", null, "V2");
        // The found board comes back under the BTDevice extra and gets a row.
        shadowOf(activity).receiveResult(discovery, android.app.Activity.RESULT_OK, new Intent().putExtra("BTDevice", found));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void cancellingAPendingCbrickConnectFreesItsRow() {
        DeviceMainCbrickNewActivity activity = connectSavedCbrick();
        // The connect is still pending when clicked again; confirming the dialog cancels it, and
        // after 200 ms a broadcast for ADDR arrives and the row reads Connect.
        row(activity, R.id.list_manage).findViewById(R.id.connect_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(ADDR, lastBroadcast(CONNECTED).getStringExtra(ADDRESSES));
        assertEquals("Connect", text(row(activity, R.id.list_manage), R.id.connect_btn));

        row(activity, R.id.list_manage).findViewById(R.id.connect_btn).performClick();
        pump();
        // A further click opens a second gatt, so the row is free to connect again.
        assertEquals(2, shadowOf(adapter.getRemoteDevice(ADDR)).getBluetoothGatts().size());
    }

    /** Saves thirty boards of this type, ADDR second, so that rows scroll off the laid-out list. */
    private void saveThirtyBoards(String type) {
        for (int i = 0; i < 30; i++) {
            // Indexes other than 1 give hex-numbered addresses: i = 2 gives 00:11:22:33:45:02, the
            // board the helper connects at the end.
            String address = i == 1 ? ADDR : String.format("00:11:22:33:45:%02X", i);
            app().getDatabaseHelper().getBleDbAdapter().createDevice(new BTDevice(-1, address, "Board", null, type));
        }
    }

    /**
     * With ADDR connected in row 1: removes row 0, taps ADDR (now row 0) to disconnect, scrolls it
     * off screen before the service answers, then taps connect on the new row 1.
     */
    private void removeRowAboveDisconnectOffScreenAndConnectAnother(Activity activity) {
        ListView list = activity.findViewById(R.id.list_manage);
        // Long-clicking row 0 and confirming removes that board, so ADDR moves up to row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, R.id.list_manage), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        row(activity, R.id.list_manage).findViewById(R.id.connect_btn).performClick();
        // The list is scrolled to its end right after the disconnect tap, so ADDR's row is off
        // screen when the service answers; row() is called again after each scroll, and its result
        // is not used.
        list.setSelection(list.getCount() - 1);
        row(activity, R.id.list_manage);
        pump();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(0, lastBroadcast(CONNECTED).getIntExtra(STATE_CODE, -1));
        list.setSelection(0);
        row(activity, R.id.list_manage);
        // After scrolling back, child 1 is the board with i = 2; one gatt for its address shows
        // that the tap connected that row and not ADDR's.
        list.getChildAt(1).findViewById(R.id.connect_btn).performClick();
        pump();
        assertEquals(1, shadowOf(adapter.getRemoteDevice("00:11:22:33:45:02")).getBluetoothGatts().size());
    }

    @Test
    public void boardRowsKeepTheirConnectStateWhenRemovedAboveOrScrolledAway() {
        startBleService(0);
        saveThirtyBoards("V2");
        DeviceMainBLEActivity activity = Robolectric.buildActivity(DeviceMainBLEActivity.class).setup().get();
        pump();
        row(activity, R.id.list_manage);
        ((ListView) activity.findViewById(R.id.list_manage)).getChildAt(1).findViewById(R.id.connect_btn).performClick();
        pump();
        accept(BOARD, BOARD_WRITE, BOARD_NOTIFY);
        removeRowAboveDisconnectOffScreenAndConnectAnother(activity);
    }

    @Test
    public void cbrickRowsKeepTheirConnectStateWhenRemovedAboveOrScrolledAway() {
        // The same steps run on the cbrick screen, with V3 boards and the FEE0 service UUIDs.
        startBleService(7);
        saveThirtyBoards("V3");
        DeviceMainCbrickNewActivity activity = Robolectric.buildActivity(DeviceMainCbrickNewActivity.class).setup().get();
        pump();
        row(activity, R.id.list_manage);
        ((ListView) activity.findViewById(R.id.list_manage)).getChildAt(1).findViewById(R.id.connect_btn).performClick();
        pump();
        accept(FEE0, FEE2, FEE1);
        removeRowAboveDisconnectOffScreenAndConnectAnother(activity);
    }

    @Test
    public void robotFoundOnTheScanThreadIsListed() throws Exception {
        startBleService(7);
        DeviceDiscoveryCbrickNewActivity discovery = Robolectric.buildActivity(DeviceDiscoveryCbrickNewActivity.class).setup().get();
        BluetoothDevice device = adapter.getRemoteDevice(ADDR);
        shadowOf(device).setName("Raldezo_CB");
        final Throwable[] thrown = new Throwable[1];
        // The scan callback runs on a thread other than main. Any throwable is kept and checked
        // after join, and the list update then shows once the main looper idles.
        Thread scanThread = new Thread(() -> {
            try {
                for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                    callback.onLeScan(device, -40, new byte[0]);
                }
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        scanThread.start();
        scanThread.join();
        ShadowLooper.idleMainLooper();
        assertNull(thrown[0]);
        assertEquals(View.GONE, discovery.findViewById(R.id.scan_tips).getVisibility());
        assertEquals(1, ((ListView) discovery.findViewById(R.id.list_discovery)).getAdapter().getCount());
    }

    @Test
    public void sensorConfirmedAfterTheRefreshIsTheOneChosen() {
        BluetoothGatt gatt = connectedBoard(0);
        SensorDiscoveryActivity screen = Robolectric.buildActivity(SensorDiscoveryActivity.class).setup().get();
        pump();
        notifyFrame(gatt, "FE030A04A1B2C3020106000000004201020A");
        notifyFrame(gatt, "FE030A04D4E5F6020206000000004201020A");
        ListView list = screen.findViewById(R.id.list_sensor);
        // Sensor D4E5F6 is chosen. It is announced again after 20 s, before confirming, and the
        // bind still goes to D4E5F6 with type 02 while the list ends empty.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        notifyFrame(gatt, "FE030A04D4E5F6020206000000004201020A");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Collections.singletonList("FF02000803D4E5F602020600"), pump());
        assertEquals("02", app().getWirelessSensorDeviceMap().get("D4E5F6").getSensorType());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void cbrickKeepsTheAe3aUuidsWhateverServiceComesLast() {
        startBleService(7);
        command("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        command("command.connecting.server", "mDeviceAddress", ADDR);
        String ae3b = "0000ae3b-0000-1000-8000-00805f9b34fb";
        // The ae3a service is offered with ae3b twice, then the standard Generic Access (1800) and
        // Device Information (180a) services. STOP_FRAME is still written a second later.
        BluetoothGatt gatt = accept("0000ae3a-0000-1000-8000-00805f9b34fb", ae3b, ae3b,
                "00001800-0000-1000-8000-00805f9b34fb", "0000180a-0000-1000-8000-00805f9b34fb");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(STOP_FRAME, written(gatt));
    }

    @Test
    public void cbrickMotorTargetsWritesBeforeConnectAndFailures() {
        startBleService(7);
        command("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        // Two motor writes are sent before any connection; after connecting, each write is checked
        // as the gatt's latest.
        command("command.write.data", "mWriteMsg", "0&0&2");
        command("command.write.data", "mWriteMsg", "50&50");
        command("command.connecting.server", "mDeviceAddress", ADDR);
        BluetoothGatt gatt = accept(FEE0, FEE2, FEE1);
        command("command.write.data", "mWriteMsg", "-100&90&0");
        assertEquals("FAF9F8F70F800080803300008000", written(gatt));
        command("command.write.data", "mWriteMsg", "-100&50&1");
        assertEquals("FAF9F8F70FCD0080808000008000", written(gatt));

        // A disconnect and a new connect whose gatt fails with status 133 end in CONNECTION_FAILED
        // for ADDR.
        command("command.disconnecting.server");
        command("command.connecting.server", "mDeviceAddress", ADDR);
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDR)).getBluetoothGatts();
        BluetoothGatt last = gatts.get(gatts.size() - 1);
        shadowOf(last).getGattCallback().onConnectionStateChange(last, 133, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        assertEquals(ADDR, lastBroadcast("amarino.intent.action.CONNECTION_FAILED").getStringExtra(ADDRESSES));
    }

    @Test
    public void pathPanelsMarkersAndAnEmptyTap() {
        PathControlActivity activity = Robolectric.buildActivity(PathControlActivity.class).setup().get();
        View canvas = ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(0);
        final List<float[]> drawn = new ArrayList<>();
        // A canvas that records where each bitmap would be drawn, without drawing it.
        Canvas recorder = new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(new float[]{left, top});
            }
        };
        // A tap on an empty spot draws nothing.
        touch(canvas, MotionEvent.ACTION_DOWN, 50, 50);
        touch(canvas, MotionEvent.ACTION_UP, 50, 50);
        canvas.draw(recorder);
        assertTrue(drawn.isEmpty());

        // After a vertical stroke from (100,300) to (100,200), the first bitmap is drawn centred
        // on x = 100, half its width to the left.
        touch(canvas, MotionEvent.ACTION_DOWN, 100, 300);
        touch(canvas, MotionEvent.ACTION_MOVE, 100, 200);
        touch(canvas, MotionEvent.ACTION_UP, 100, 200);
        canvas.draw(recorder);
        int half = BitmapFactory.decodeResource(activity.getResources(), R.drawable.path_middle).getWidth() / 2;
        assertEquals(100f - half, drawn.get(0)[0], 0.01f);

        // A tap at (101,201), next to the stroke's end, opens the settings panel. Choosing audio
        // hides the delay layout, and choosing delay shows it and hides the audio layout.
        touch(canvas, MotionEvent.ACTION_DOWN, 101, 201);
        touch(canvas, MotionEvent.ACTION_UP, 101, 201);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_pars).getVisibility());
        activity.parTpyeSetting(activity.findViewById(R.id.path_setting_title_audio));
        assertEquals(View.GONE, activity.findViewById(R.id.setting_pars_layout_delay).getVisibility());
        activity.parTpyeSetting(activity.findViewById(R.id.path_setting_title_delay));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_pars_layout_delay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.setting_pars_layout_audio).getVisibility());
    }
}
