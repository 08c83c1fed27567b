/*
 * Wraps Android's BluetoothGatt in one shared instance, and init must run first because every path
 * reads the stored Application and posts through a main-looper Handler. A scan goes through
 * startScan, which wraps the caller's ScanCallback in a name filter and arms a timeout on the
 * handler. Only one scan is live at a time, held in scanCallback and scanTimeout. Each connect
 * puts a BleConnection into the connections map under the device's MAC; that object is both the
 * GATT callback for the link and the store of its notify and write callbacks. notify and write
 * look the link up by MAC and find the characteristic among the discovered services, so they only
 * work after service discovery has finished.
 */
package com.raldezo.blelibrary.bluetooth;

import android.annotation.TargetApi;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.raldezo.blelibrary.callback.BleGattCallback;
import com.raldezo.blelibrary.callback.BleNotifyCallback;
import com.raldezo.blelibrary.callback.BleScanAndConnectCallback;
import com.raldezo.blelibrary.callback.BleScanCallback;
import com.raldezo.blelibrary.callback.BleWriteCallback;
import com.raldezo.blelibrary.data.BleDevice;
import com.raldezo.blelibrary.exception.BleException;
import com.raldezo.blelibrary.scan.BleScanRuleConfig;
import com.raldezo.blelibrary.utils.BleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scans, connects, notifies and writes over Android's BluetoothGatt. Every callback to the caller
 * runs on the main thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleManager {

    /**
     * notify writes ENABLE_NOTIFICATION_VALUE into this descriptor, and onDescriptorWrite reports
     * the completion of this descriptor only.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Stays null until init runs; scan timeouts and every callback to the caller are posted
     * through it.
     */
    private Handler mainHandler;
    /**
     * Holds live and pending links by MAC, at most one per device, because connect closes and
     * replaces any earlier entry. BleConnection compares itself against this map to ignore events
     * from links that were replaced.
     */
    private final Map<String, BleConnection> connections = new HashMap<>();
    private Application context;
    /**
     * The default rule has no names, so matches keeps every result, and it stops the scan after
     * 10000 ms.
     */
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    /**
     * The wrapper now registered with the scanner; null means no scan is running. The wrapper
     * compares itself to this field to drop results that arrive after a cancel or restart.
     */
    private ScanCallback scanCallback;
    /**
     * The pending stop of the current scan; cancelScan removes it, so a cancelled scan never
     * reports that it finished.
     */
    private Runnable scanTimeout;

    /**
     * The instance is created when Holder is first loaded, which happens on the first call here.
     */
    public static BleManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Must run before scan or connect: without it getAdapter returns null, scans report
     * onScanStarted(false) and connect fails at once.
     */
    public void init(Application application) {
        context = application;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns null when init has not run or the system gives no Bluetooth service.
     */
    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Becomes true only once services are discovered, not as soon as the link comes up; false for
     * a null device or an unknown MAC.
     */
    public boolean isConnected(BleDevice bleDevice) {
        BleConnection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return connection != null && connection.connected;
    }

    /**
     * A running scan's filter reads scanRule on each result, so new names apply at once, but its
     * already posted timeout keeps the old delay.
     */
    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /**
     * found lists the devices already passed to onScanning, so onLeScan fires for every matching
     * advertisement and onScanning once per MAC. For example, three adverts from device X and one
     * from device Y give four onLeScan calls, two onScanning calls, and a list of two at the
     * timeout.
     */
    public void scan(final BleScanCallback callback) {
        final List<BleDevice> found = new ArrayList<>();
        boolean started = startScan(new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = new BleDevice(result.getDevice());
                callback.onLeScan(device);
                // Linear search by MAC; the list grows only with distinct devices.
                for (BleDevice known : found) {
                    if (known.getMac().equals(device.getMac())) {
                        return;
                    }
                }
                found.add(device);
                callback.onScanning(device);
            }
        }, new Runnable() {
            @Override
            public void run() {
                callback.onScanFinished(found);
            }
        });
        // false means Bluetooth is off or unreachable, or init has not run; in that case no
        // onScanFinished follows.
        callback.onScanStarted(started);
    }

    /**
     * Connects to the first result that passes the rule, using the same callback object for the
     * connection's events.
     */
    public void scanAndConnect(final BleScanAndConnectCallback callback) {
        boolean started = startScan(new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = new BleDevice(result.getDevice());
                // Cancelling first also removes the timeout, so onScanFinished(null) cannot follow
                // a found device. Later results are dropped because scanCallback no longer points
                // to this scan's wrapper.
                cancelScan();
                callback.onScanning(device);
                callback.onScanFinished(device);
                connect(device, callback);
            }
        }, new Runnable() {
            @Override
            public void run() {
                callback.onScanFinished(null);
            }
        });
        callback.onScanStarted(started);
    }

    /**
     * Starts an LE scan that passes on only results whose name matches the rule, and stops it
     * after the rule's timeout, then runs onTimeout.
     */
    private boolean startScan(final ScanCallback onMatch, final Runnable onTimeout) {
        // Starting a scan stops any previous one, and the previous scan's onTimeout never runs.
        cancelScan();
        BluetoothAdapter adapter = getAdapter();
        // getBluetoothLeScanner is only asked for when the adapter exists and is enabled.
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                // The identity check drops results still delivered to a cancelled wrapper. A
                // device with no advertised name fails any rule that lists names.
                if (scanCallback == this && scanRule.matches(result.getDevice().getName())) {
                    onMatch.onScanResult(callbackType, result);
                }
            }
        };
        scanTimeout = new Runnable() {
            @Override
            public void run() {
                cancelScan();
                onTimeout.run();
            }
        };
        scanner.startScan(scanCallback);
        // The stop runs on the main thread; with the default rule, the scan stops after 10000 ms
        // and then onTimeout reports to the caller.
        mainHandler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        return true;
    }

    /**
     * Does nothing when no scan is running. Otherwise it stops the scanner if it can reach it,
     * drops the pending timeout, and clears scanCallback so that late results are ignored.
     */
    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        BluetoothAdapter adapter = getAdapter();
        // With Bluetooth off the scanner cannot be reached, but the scan state below is still
        // cleared.
        if (adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        mainHandler.removeCallbacks(scanTimeout);
        scanCallback = null;
    }

    /**
     * Calls onStartConnect synchronously. After that, the caller gets either onConnectFail at
     * once, or later, on the main thread, onConnectSuccess once services are discovered, or
     * onConnectFail.
     */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        if (context == null || bleDevice == null || bleDevice.getDevice() == null) {
            callback.onConnectFail(bleDevice, new BleException("bluetooth not initialized or no device"));
            return null;
        }
        // A second connect to the same MAC closes the earlier link first; that link stays silent
        // afterwards because isCurrent fails for it.
        BleConnection old = connections.remove(bleDevice.getMac());
        if (old != null) {
            old.close();
        }
        BleConnection connection = new BleConnection(bleDevice, callback);
        // The entry is stored before connectGatt, so the first state change already finds this
        // link as current.
        connections.put(bleDevice.getMac(), connection);
        // autoConnect false makes a direct attempt; the BleConnection itself receives the GATT
        // events.
        connection.gatt = bleDevice.getDevice().connectGatt(context, false, connection);
        return connection.gatt;
    }

    /**
     * Ends the link; its connect callback then gets onDisConnected with isActiveDisConnected true.
     */
    public void disconnect(BleDevice bleDevice) {
        // Does nothing for a null device or a MAC with no link.
        BleConnection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        if (connection != null) {
            // Set before disconnecting, so the state change reports isActiveDisConnected true. If
            // service discovery has not finished, the state change goes through fail instead, and
            // the caller gets onConnectFail.
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    /**
     * Drops every link, pending ones included, without calling back.
     */
    public void destroy() {
        // The map is copied and cleared before the links are closed, so any later event from them
        // fails isCurrent and stays silent.
        cancelScan();
        List<BleConnection> all = new ArrayList<>(connections.values());
        connections.clear();
        for (BleConnection connection : all) {
            connection.close();
        }
    }

    /**
     * Unlike write, this does not check the connected flag; it only needs gatt to have the
     * service. The result comes at once when the characteristic has no configuration descriptor;
     * otherwise it comes later through onDescriptorWrite.
     */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        BleConnection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(uuidService, uuidNotify);
        // setCharacteristicNotification only enables delivery on this side; the descriptor write
        // below asks the remote device to send notifications.
        if (characteristic == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("notify characteristic not available"));
            return;
        }
        // Registered before the descriptor write so that onDescriptorWrite finds it; a second
        // notify on the same characteristic UUID replaces the earlier callback.
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            callback.onNotifySuccess();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            // Removed again when the write could not be queued, so a caller that already got a
            // failure receives no onCharacteristicChanged.
            connection.notifyCallbacks.remove(characteristic.getUuid());
            callback.onNotifyFailure(new BleException("notify descriptor write failed"));
        }
    }

    /**
     * Sends one write per call. A pending callback for the same characteristic UUID is replaced by
     * the newer one and never fires.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        BleConnection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection == null || !connection.connected ? null : connection.find(uuidService, uuidWrite);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("device not connected or write characteristic not found"));
            return;
        }
        // Stored before the write so that onCharacteristicWrite can take it out again.
        connection.writeCallbacks.put(characteristic.getUuid(), callback);
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeCallbacks.remove(characteristic.getUuid());
            callback.onWriteFailure(new BleException("write characteristic failed"));
        }
    }

    /**
     * One GATT link: it reports to its BleGattCallback and to the notify and write callbacks
     * registered on its characteristics.
     */
    private class BleConnection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Map<UUID, BleWriteCallback> writeCallbacks = new HashMap<>();
        /**
         * Assigned by connect right after construction; null until connectGatt returns.
         */
        BluetoothGatt gatt;
        /**
         * True from successful service discovery until the link drops or is closed; volatile
         * because GATT events arrive on a binder thread rather than the main thread.
         */
        volatile boolean connected;
        /**
         * Set only by disconnect, to tell a link the caller ended from one that dropped.
         */
        volatile boolean activeDisconnect;

        BleConnection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        /**
         * Returns null when gatt is unset, services were not discovered, or the service is absent;
         * a malformed UUID string makes UUID.fromString throw IllegalArgumentException.
         */
        BluetoothGattCharacteristic find(String uuidService, String uuidCharacteristic) {
            BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(uuidService));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        }

        /**
         * Used for replaced and destroyed links: it clears connected and releases the GATT without
         * calling the caller back.
         */
        void close() {
            connected = false;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        /**
         * Events from a replaced, failed or destroyed link are ignored because the map entry no
         * longer points to it.
         */
        private boolean isCurrent() {
            return connections.get(bleDevice.getMac()) == this;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            if (!isCurrent()) {
                return;
            }
            // A link coming up only starts discovery; success is reported later from
            // onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    fail(gatt, "discover services failed");
                }
            } else if (connected) {
                // A link lost after discovery: remove its entry, release the GATT, and report
                // whether disconnect asked for the loss.
                connected = false;
                connections.remove(bleDevice.getMac());
                gatt.close();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
                    }
                });
            } else {
                // Any other change before discovery has finished, whether a failed status or an
                // early disconnect, counts as a failed connect.
                fail(gatt, "connect failed, status " + status);
            }
        }

        /**
         * Removes the entry before posting, so later events for this gatt are ignored and
         * isConnected reports false.
         */
        private void fail(BluetoothGatt gatt, final String description) {
            BleLog.w(description);
            connections.remove(bleDevice.getMac());
            gatt.close();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectFail(bleDevice, new BleException(description));
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (!isCurrent()) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Disconnects before fail closes the GATT, so the remote link is dropped as well.
                gatt.disconnect();
                fail(gatt, "discover services failed, status " + status);
                return;
            }
            // Set before posting, so write and isConnected already treat the link as usable when
            // onConnectSuccess runs.
            connected = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectSuccess(bleDevice, gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
            // The bytes are read on the callback thread before posting, so the posted task holds
            // this notification's value.
            final byte[] value = characteristic.getValue();
            if (notifyCallback != null && value != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyCallback.onCharacteristicChanged(value);
                    }
                });
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            final BleNotifyCallback notifyCallback = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
            // Only the configuration descriptor's completion is reported, and the notify callback
            // stays registered even when the status reports a failure.
            if (notifyCallback == null || !CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notifyCallback.onNotifySuccess();
                    } else {
                        notifyCallback.onNotifyFailure(new BleException("notify descriptor write status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            // remove rather than get, so each write callback fires at most once and a completion
            // with no pending callback is ignored.
            final BleWriteCallback writeCallback = writeCallbacks.remove(characteristic.getUuid());
            final byte[] value = characteristic.getValue();
            if (writeCallback == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Writes are never split, so progress is always reported as 1 of 1.
                        writeCallback.onWriteSuccess(1, 1, value);
                    } else {
                        writeCallback.onWriteFailure(new BleException("write status " + status));
                    }
                }
            });
        }
    }

    /**
     * Loaded only on first use, so the manager is created on the first getInstance call.
     */
    private static class Holder {
        private static BleManager INSTANCE = new BleManager();
    }
}
