/*
 * Keeps one shared BLE session with a device found by the name filter "RALDEZO_". It scans and
 * connects through BleManager, picks service and characteristic UUIDs from the connected GATT, and
 * subscribes to notifications that update three sensor fields and a left/right flag callback. Two
 * 14-byte frames, control and setting, are edited in memory by setters that each recompute a
 * checksum at index 9. The frames are sent only by the write methods. Writes and notify use
 * whatever device is stored in myBleDevice, and scan and connect events are forwarded to an
 * optional BleStatusCallback.
 */
package com.raldezo.blelibrary.data;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.raldezo.blelibrary.bluetooth.BleManager;
import com.raldezo.blelibrary.callback.BleGattCallback;
import com.raldezo.blelibrary.callback.BleNotifyCallback;
import com.raldezo.blelibrary.callback.BleScanAndConnectCallback;
import com.raldezo.blelibrary.callback.BleStatusCallback;
import com.raldezo.blelibrary.callback.BleWriteCallback;
import com.raldezo.blelibrary.exception.BleException;
import com.raldezo.blelibrary.scan.BleScanRuleConfig;
import com.raldezo.blelibrary.utils.BleLog;

import java.util.List;
import java.util.Random;

public class BleUtil {

    /**
     * Device of the current connection. It is set on connect success and reset to null by
     * disconnect events, by disconnect() and at the start of scanAndConnect.
     */
    private BleDevice myBleDevice;
    //控制
    private byte[] controlData = { (byte) 0xfa, (byte) 0xf9, (byte) 0xf8, (byte)0xf7, (byte) 0x80, (byte)0x80,
            (byte)0, (byte)0x80, (byte)0x80, (byte)0x00, (byte)0x00, (byte)0, (byte)0x80, (byte)0x00};

    //设置
    private byte[] settingData = { (byte) 0xfa, (byte) 0xf9, (byte) 0xf8, (byte)0xf7, (byte) 0xf1, (byte)0x03,
            (byte)0x41, (byte)0x41, (byte)0x6e, (byte)0x00, (byte)0x00, (byte)4, (byte)0x6e, (byte)0x01};
    /**
     * Optional receiver of forwarded scan and connect events. Every forward null-checks it, and
     * disconnect() leaves it in place.
     */
    private BleStatusCallback listener;

    /**
     * Receives left/right flags on each notification while set; disconnect() clears it.
     */
    private followBlockListener blockListener;

    /**
     * Default UUID set. A successful scanAndConnect may replace all three, and that choice stays
     * for later connectDevice calls.
     */
    private String uuid_service = "0000fee0-0000-1000-8000-00805f9b34fb";
    private String uuid_notify = "0000fee1-0000-1000-8000-00805f9b34fb";
    private String uuid_write = "0000fee2-0000-1000-8000-00805f9b34fb";

    /**
     * Scan timeout handed to the scan rule. It is read when scanAndConnect runs, so a change
     * affects only later scans.
     */
    public long timeout = 5000;

    /**
     * Last unsigned values (0 to 255) read from notification bytes 4, 8 and 7. They stay zero
     * until the first notification and return to zero after disconnect().
     */
    public int ultrasonic = 0;
    public int infrared = 0;
    public int infrared2 = 0;

    /**
     * The JVM initializes DataHolder, and with it the shared instance, on the first call.
     */
    public static BleUtil getInstance(){
        return BleUtil.DataHolder.holder; //获取内部类对象
    }

    /**
     * Passes the application to BleManager, which every other call here goes through.
     */
    public void init(Application application) {
        BleManager.getInstance().init(application);
    }

    public BleDevice getMyBleDevice() {
        return myBleDevice;
    }

    public void setBleStatusCallback(BleStatusCallback listener){
        this.listener = listener;
    }

    public boolean isConnecting(){
        // True only when a device is stored and the manager still reports it as connected.
        return myBleDevice != null && BleManager.getInstance().isConnected(myBleDevice);
    }

    public void disconnect(){
        if(myBleDevice != null) {
            BleManager.getInstance().disconnect(myBleDevice);
        }
        // Local state is cleared whether or not a device was stored; the status listener is kept.
        myBleDevice = null;
        ultrasonic = 0;
        infrared = 0;
        infrared2 = 0;
        blockListener = null;
        //清除数据
        resetControlData();
        resetSettingData();
    }

    /**
     * Restores the same bytes as the field initializer, written in signed decimal. Index 9 stays 0
     * until a setter recomputes the checksum.
     */
    public void resetControlData(){
        //控制
        controlData = new byte[]{-6, -7, -8, -9, -128, -128, 0, -128, -128, 0, 0, 0, -128, 0};
    }

    /**
     * Restores the initial setting frame; index 9 stays 0 until a setter runs dataCrc.
     */
    public void resetSettingData(){
        //设置
        settingData = new byte[]{-6, -7, -8, -9, -15, 3, 65, 65, 110, 0, 0, 4, 110, 1};
    }

    public void scanAndConnect() {
        // Cleared first, so writes and isConnecting see no device until a new connection succeeds.
        myBleDevice = null;
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, "RALDEZO_")         // 先根据广播过滤
                .setScanTimeOut(timeout)              // 扫描超时时间
                .build();
        // The rule is installed on the shared manager before the scan starts, so it applies to
        // this scan.
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {
            @Override
            public void onScanStarted(boolean success) {
                if(listener != null) {
                    listener.onScanStarted(success);
                }
            }

            @Override
            public void onScanning(BleDevice result) {

            }

            @Override
            public void onScanFinished(BleDevice scanResult) {
                // A null result means no device was found, and the listener gets
                // onScanFinished(null) followed by onScanFail.
                if(listener != null) {
                    listener.onScanFinished(scanResult);
                    if(scanResult == null){
                        listener.onScanFail();
                    }
                }
            }

            @Override
            public void onStartConnect() {
                if(listener != null) {
                    listener.onStartConnect();
                }
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                if(listener != null) {
                    listener.onConnectFail();
                }
            }

            @Override
            @SuppressLint("NewApi")
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // The listener runs before myBleDevice is updated, so getMyBleDevice inside its
                // onConnectSuccess still returns the earlier value.
                if(listener != null) {
                    listener.onConnectSuccess();
                }
                myBleDevice = bleDevice;
                List<BluetoothGattService> serviceList = gatt.getServices();
                // A service whose UUID text contains "ae3a" selects the ae3a/ae3b set and ends the
                // loop, and each non-matching service resets the fee0 set. With no services the
                // UUIDs keep their previous values. Example: services [1800, ae3a] end with ae3a,
                // while [1800, 180a] end with fee0.
                for (BluetoothGattService service : serviceList) {
                    String uuid = service.getUuid().toString();
                    if (uuid.contains("ae3a")) {
                        uuid_service = "0000ae3a-0000-1000-8000-00805f9b34fb";
                        uuid_write = "0000ae3b-0000-1000-8000-00805f9b34fb";
                        uuid_notify = "0000ae3b-0000-1000-8000-00805f9b34fb";
                        break;
                    } else {
                        uuid_service = "0000fee0-0000-1000-8000-00805f9b34fb";
                        uuid_notify = "0000fee1-0000-1000-8000-00805f9b34fb";
                        uuid_write = "0000fee2-0000-1000-8000-00805f9b34fb";
                    }
                }
                // Notification is enabled 500 ms later on the main thread, after the UUIDs above
                // are chosen.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyData();
                    }
                }, 500);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                if(listener != null) {
                    listener.onDisConnected();
                }
                myBleDevice = null;
            }
        });
    }

    /**
     * Connects to a known device without scanning and reuses the current UUIDs. Notifications
     * start at once, with no delay.
     */
    public void connectDevice(BleDevice bleDevice){
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                if(listener != null) {
                    listener.onStartConnect();
                }
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                if(listener != null) {
                    listener.onConnectFail();
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                if(listener != null) {
                    listener.onConnectSuccess();
                }
                myBleDevice = bleDevice;
                notifyData();
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                if(listener != null) {
                    listener.onDisConnected();
                }
                myBleDevice = null;
            }
        });
    }

    /**
     * Subscribes on the stored device with the current UUIDs. Each notification overwrites the
     * three sensor fields before the flags are computed from them.
     */
    public void notifyData(){
        BleManager.getInstance().notify(myBleDevice, uuid_service, uuid_notify,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        BleLog.i("onNotifySuccess");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        BleLog.i("onNotifyFailure");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Masking with 0xFF makes the signed byte unsigned, so byte -56 becomes
                        // 200. The packet needs at least 9 bytes.
                        ultrasonic = data[4] & 0xFF;
                        infrared = data[8] & 0xFF;
                        infrared2 = data[7] & 0xFF;
                        //回调数据
                        if(blockListener != null){
                            // The bounds are exclusive: left is 1 for infrared2 from 81 to 119,
                            // and right is 1 for infrared from 116 to 154. Example: infrared2 100
                            // and infrared 160 give followBlock(1, 0).
                            int left = infrared2 > 80 && infrared2 < 120 ? 1 : 0;
                            int right = infrared > 115 && infrared < 155 ? 1 : 0;
                            blockListener.followBlock(left, right);
                        }
                    }
                });
    }

    /**
     * Shared by both write methods. Results are only logged, so callers get no success or failure
     * signal.
     */
    private BleWriteCallback bleWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            BleLog.i("onWriteSuccess");
        }

        @Override
        public void onWriteFailure(BleException exception) {
            BleLog.i("onWriteFailure:"+exception.getDescription());
        }
    };

    /**
     * Sends the control frame as it stands, with whatever checksum the last setter computed.
     */
    public void writeControlData(){
        BleManager.getInstance().write(
                myBleDevice,
                uuid_service,
                uuid_write,
                controlData, bleWriteCallback);
    }

    public void writeSettingData(){
        BleManager.getInstance().write(
                myBleDevice,
                uuid_service,
                uuid_write,
                settingData, bleWriteCallback);
    }

    /**
     * Sums every byte except index 9, adds 66 and stores the low 8 bits in index 9. The bytes are
     * added as ints, so the sum can go negative before the cast. Example: the reset control frame
     * sums to -670, plus 66 gives -604, and -604 + 768 = 164 is stored as byte -92. Needs at least
     * 14 bytes.
     */
    private static void dataCrc(byte[] data) {
        byte crc = (byte) (data[0] + data[1] + data[2] + data[3] + data[4] + data[5] + data[6]
                + data[7] + data[8] + data[10] + data[11] + data[12] + data[13] + 66);
        data[9] = crc;
    }

    /**
     * Supplies a fresh random byte for index 10 of the setting frame, and that byte also enters
     * the checksum.
     */
    private Random random = new Random();
    /**
     * These setters only change the in-memory frame and its checksum; nothing is sent until
     * writeControlData or writeSettingData.
     */
    public void controlMotor(byte motor1, byte motor2) {
        controlData[4] = motor1;
        controlData[5] = motor2;
        dataCrc(controlData);
    }

    public void startLinePatrol() {
        // Index 11 is 4 while line patrol is on and 0 when it is off; the checksum is recomputed
        // so index 9 matches.
        controlData[11] = (byte) 4;
        dataCrc(controlData);
    }

    public void stopLinePatrol() {
        controlData[11] = (byte) 0;
        dataCrc(controlData);
    }

    /**
     * Adopts the caller's array itself, so its index 9 is overwritten and later setters change it
     * in place. The array needs at least 14 bytes.
     */
    public void setData(byte[] newData){
        this.controlData = newData;
        dataCrc(controlData);
    }

    /**
     * data5 to data9 go to indexes 4 to 8 and data13 goes to index 12. Index 11 is fixed at 4, and
     * index 10 gets nextInt(256) cast to byte, so 200 becomes -56.
     */
    public void linePatrolSetting(byte data5, byte data6, byte data7, byte data8, byte data9, byte data13) {
        settingData[4] = data5;
        settingData[5] = data6;
        settingData[6] = data7;
        settingData[7] = data8;
        settingData[8] = data9;
        settingData[10] = (byte) random.nextInt(256);
        settingData[11] = (byte) 4;
        settingData[12] = data13;
        dataCrc(settingData);
    }

    /**
     * Keeps the other bytes from the last setting, sets index 11 to 0 and draws a new index 10.
     */
    public void stopLinePatrolSetting() {
        settingData[10] = (byte) random.nextInt(256);
        settingData[11] = (byte) 0;
        dataCrc(settingData);
    }

    public void setBlockListener(followBlockListener listener){
        this.blockListener = listener;
    }

    /**
     * Called from the notification callback with 0 or 1 for each side.
     */
    public interface followBlockListener{
        //左障碍、右障碍
        void followBlock(int left, int right);
    }

    /**
     * Holds the instance returned by getInstance.
     */
    private static class DataHolder {
        private static BleUtil holder = new BleUtil();
    }
}
