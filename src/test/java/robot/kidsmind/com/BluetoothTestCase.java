/*
 * Sets up a Robolectric world with Bluetooth LE, its permissions and location switched on, and
 * lets tests run BluetoothLeServiceNew by handing it the intents that screens start, while the
 * robot's side is played through the Bluetooth shadows. bluetoothOn runs before each test.
 * startBleService creates the service that pump and command feed, and stopBleService destroys it
 * afterwards. accept must follow a connect command, because it takes the latest GATT opened for
 * ADDR. It wraps that GATT's callback so the service receives callbacks posted to the main looper,
 * with services listed in table order. Other helpers read back writes, broadcasts, notify frames
 * and list rows.
 */
package robot.kidsmind.com;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import robot.kidsmind.com.entity.BTDevice;
import robot.kidsmind.com.utils.GlobalUtil;

/**
 * Bluetooth on, location on, and BluetoothLeServiceNew run as Android would run it: the intents
 * the screens start are handed to it. The robot's side is played through the Bluetooth shadows.
 */
public abstract class BluetoothTestCase extends RobotTestCase {

    /**
     * The one remote device every helper uses; accept and the saved CBrick row both point at this
     * address.
     */
    static final String ADDR = "00:11:22:33:44:55";
    /**
     * In both the board and UART sets the write and notify UUIDs differ, so accept builds a
     * separate write characteristic for each.
     */
    static final String BOARD = "00010203-0405-0607-0809-0a0b0c0d1910";
    static final String BOARD_WRITE = "00010203-0405-0607-0809-0a0b0c0d2b11";
    static final String BOARD_NOTIFY = "00010203-0405-0607-0809-0a0b0c0d2b10";
    static final String UART = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    static final String UART_WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    static final String UART_NOTIFY = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * Action and extra names shared with the service's intents, for tests to match with broadcasts
     * and lastBroadcast.
     */
    static final String CONNECTED = "amarino.intent.action.ACTION_CONNECTED_DEVICES";
    static final String ADDRESSES = "amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES";
    static final String STATE_CODE = "amarino.intent.extra.EXTRA_DEVICE_STATE_CODE";
    static final String DATA = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * Full 128-bit forms built on the Bluetooth base UUID, ready to pass to accept as service or
     * characteristic UUIDs.
     */
    static final String FEE0 = "0000fee0-0000-1000-8000-00805f9b34fb";
    static final String FEE1 = "0000fee1-0000-1000-8000-00805f9b34fb";
    static final String FEE2 = "0000fee2-0000-1000-8000-00805f9b34fb";
    /** The CBrick frame that stops both motors, written once notify is on. */
    static final String STOP_FRAME = "FAF9F8F78080008080A400008000";
    /**
     * The standard client configuration descriptor, put on the notify characteristic in accept so
     * the service has one to write when it turns notify on.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected BluetoothAdapter adapter;
    /**
     * Stays null until startBleService runs, which is why stopBleService checks it.
     */
    protected ServiceController<BluetoothLeServiceNew> service;

    @Before
    public void bluetoothOn() {
        // Grants both the newer Bluetooth runtime permissions and fine location, so the app's
        // permission checks pass.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Declares BLE support so feature checks on the package manager see it.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager locationManager = app().getSystemService(LocationManager.class);
        // Turns on both the location setting and the GPS provider, so either check finds location
        // available.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopBleService() {
        if (service != null) {
            service.destroy();
        }
    }

    protected void startBleService(int robot) {
        // Set first, so the robot index is already in place when the service is created.
        app().setRobot_select_index(robot);
        // Created but not started: intents reach it only through pump and command.
        service = Robolectric.buildService(BluetoothLeServiceNew.class).create();
    }

    /** Opens robot 7's saved-robots screen with one saved CBrick and taps its connect button. */
    protected DeviceMainCbrickNewActivity connectSavedCbrick() {
        startBleService(7);
        // Id -1 with address ADDR, so the row's connect button leads to a GATT that accept can
        // find.
        app().getDatabaseHelper().getBleDbAdapter().createDevice(new BTDevice(-1, ADDR, "CBrickV3", null, "V3"));
        DeviceMainCbrickNewActivity activity = Robolectric.buildActivity(DeviceMainCbrickNewActivity.class).setup().get();
        // The first pump delivers what the screen started while being set up; the second, after
        // the click, delivers the connect.
        pump();
        row(activity, R.id.list_manage).findViewById(R.id.connect_btn).performClick();
        pump();
        return activity;
    }

    /** Hands every intent started for the service to it; returns the "command.write.data" texts. */
    protected List<String> pump() {
        List<String> written = new ArrayList<>();
        // Idling first runs posted work that may itself start the service.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Intents for other components are taken off the queue but not delivered.
            if (BluetoothLeServiceNew.class.getName().equals(intent.getComponent().getClassName())) {
                // The write text is recorded before delivery, so it is kept even if handling
                // starts more intents.
                if ("command.write.data".equals(intent.getAction())) {
                    written.add(intent.getStringExtra("mWriteMsg"));
                }
                service.get().onStartCommand(intent, 0, 1);
            }
            // Idling after each delivery lets newly started intents join the queue; the loop ends
            // only when the queue is empty.
            ShadowLooper.idleMainLooper();
        }
        return written;
    }

    protected void command(String action, String... extras) {
        Intent intent = new Intent(action);
        // Extras come as key, value pairs: command(a, "mDeviceAddress", ADDR, "mDeviceName",
        // "Board") puts two extras, and an odd count reads past the end and throws.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        service.get().onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** The robot at ADDR takes the pending connect; its GATT server holds one service. */
    protected BluetoothGatt accept(String serviceUuid, String writeUuid, String notifyUuid, String... otherServices) {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDR)).getBluetoothGatts();
        // The last GATT is the one opened by the most recent connect to ADDR.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The notify characteristic is also writable, so when write and notify UUIDs are equal
        // this single characteristic serves both.
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(notifyUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(notify);
        if (!writeUuid.equals(notifyUuid)) {
            gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(writeUuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        final List<BluetoothGattService> table = new ArrayList<>();
        table.add(gattService);
        // Extra services carry no characteristics and only add entries to the discovered list.
        for (String other : otherServices) {
            table.add(new BluetoothGattService(UUID.fromString(other), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        for (BluetoothGattService each : table) {
            shadowOf(gatt).addDiscoverableService(each);
        }
        // Lets the shadow accept turning notification on for this characteristic.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Wraps the callback the service registered, so discovery first puts the services in table
        // order and every callback runs later on the main thread.
        shadowOf(gatt).setGattCallback(later(shadowOf(gatt).getGattCallback(), () -> inTableOrder(gatt, table)));
        // The connect produces a connection state callback; idling then runs it and whatever the
        // service does in reply.
        gatt.connect();
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    /** Delivers the GATT callbacks later on the main thread, as Android does, not inside the call. */
    private static BluetoothGattCallback later(final BluetoothGattCallback callback, final Runnable onDiscovered) {
        // Every wrapped callback is posted here rather than run inside the GATT call.
        final Handler main = new Handler(Looper.getMainLooper());
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                main.post(() -> callback.onConnectionStateChange(gatt, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Runs synchronously before posting, so the service's onServicesDiscovered already
                // sees the table order.
                onDiscovered.run();
                main.post(() -> callback.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                main.post(() -> callback.onDescriptorWrite(gatt, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                main.post(() -> callback.onCharacteristicWrite(gatt, c, status));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
                main.post(() -> callback.onCharacteristicChanged(gatt, c));
            }
        };
    }

    /** A GATT server lists its services in the order of its table; the shadow keeps them in a set. */
    private static void inTableOrder(BluetoothGatt gatt, List<BluetoothGattService> table) {
        try {
            // Reads the shadow's private "services" field and refills it from the table; a
            // reflection failure becomes an AssertionError that fails the test.
            Field field = ShadowBluetoothGatt.class.getDeclaredField("services");
            field.setAccessible(true);
            List<BluetoothGattService> services = (List<BluetoothGattService>) field.get(shadowOf(gatt));
            services.clear();
            services.addAll(table);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Connects the service to a GATT board as robot {@code robot} (6: the UART board). */
    protected BluetoothGatt connectedBoard(int robot) {
        startBleService(robot);
        // Asks for connected devices first, then connects ADDR under the name "Board".
        command("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        command("command.connecting.server", "mDeviceAddress", ADDR, "mDeviceName", "Board");
        // Robot 6 gets the UART service and characteristics; any other index gets the board ones.
        return robot == 6 ? accept(UART, UART_WRITE, UART_NOTIFY) : accept(BOARD, BOARD_WRITE, BOARD_NOTIFY);
    }

    /** The first row of a list, laid out as on screen. */
    protected static View row(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // An exact 1000 by 800 measure and layout makes the ListView create its child views; with
        // an empty adapter getChildAt(0) returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 800);
        return list.getChildAt(0);
    }

    protected static void touch(View view, int action, float x, float y) {
        // Down and event times are 0 and no meta state is set.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The robot notifies a frame on its notify characteristic. */
    protected void notifyFrame(BluetoothGatt gatt, String hex) {
        // Takes the first characteristic with the notify property, in service order; with accept's
        // table that is the notify characteristic of the first service.
        for (BluetoothGattService gattService : gatt.getServices()) {
            for (BluetoothGattCharacteristic c : gattService.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    c.setValue(GlobalUtil.getHexBytes(hex));
                    // Calls the wrapped callback, which only posts; the idle that follows delivers
                    // it to the service.
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
                    ShadowLooper.idleMainLooper();
                    // Returns after one delivery; if no characteristic has notify, nothing is
                    // sent.
                    return;
                }
            }
        }
    }

    protected static String written(BluetoothGatt gatt) {
        // The bytes of the most recent write on this GATT, as a hex string.
        return GlobalUtil.bytesToHexString(shadowOf(gatt).getLatestWrittenBytes());
    }

    protected List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Scans every broadcast sent so far, in the order sent, keeping those with the given
        // action.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    protected Intent lastBroadcast(String action) {
        List<Intent> found = broadcasts(action);
        // Returns null when no broadcast with that action was sent.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    protected static String extra(Intent intent) {
        return intent.getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA");
    }
}
