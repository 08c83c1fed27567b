/*
 * Drives a robot over BLE through the library's BleManager. scan only lists devices filtered by
 * name, while scanAndConnect or connectDevice connects, stores the device and subscribes to
 * notifications, and each notification overwrites the four public sensor fields. Commands are two
 * 14-byte frames, controlData for motors and line patrol and settingData for line-patrol settings.
 * The setters edit fixed indices and recompute the checksum at index 9 through dataCRC, and only
 * writeControlData and writeSettingData send a frame, directly or through the controlMotor
 * methods. All callers share the one instance from getInstance, so the stored device, UUID
 * strings, frames and sensor values are shared state.
 */
package robot.kidsmind.com.blueutils;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.raldezo.blelibrary.bluetooth.BleManager;
import com.raldezo.blelibrary.callback.BleGattCallback;
import com.raldezo.blelibrary.callback.BleNotifyCallback;
import com.raldezo.blelibrary.callback.BleScanAndConnectCallback;
import com.raldezo.blelibrary.callback.BleScanCallback;
import com.raldezo.blelibrary.callback.BleStatusCallback;
import com.raldezo.blelibrary.callback.BleWriteCallback;
import com.raldezo.blelibrary.data.BleDevice;
import com.raldezo.blelibrary.exception.BleException;
import com.raldezo.blelibrary.scan.BleScanRuleConfig;
import com.raldezo.blelibrary.utils.BleLog;

import java.util.List;
import java.util.Random;

//封面Ai机器人蓝牙连接公共类
public class CbrickNewBleUtil {
    /**
     * Optional; every callback checks it for null, so events are dropped while none is set.
     */
    private BleStatusCallback listener;
    /**
     * Set on connect success and cleared by disconnect, a disconnect callback or the start of
     * scanAndConnect; writes, notifyData and isConnecting all read it.
     */
    private BleDevice myBleDevice;

    /**
     * Bytes 0-3 are a fixed header, 4 and 5 the motor values, 9 the checksum and 11 the
     * line-patrol flag; byte 9 starts at 0x00 and is only valid after the first dataCRC call.
     */
    private byte[] controlData = {(byte) 0xfa, (byte) 0xf9, (byte) 0xf8, (byte) 0xf7, (byte) 0x80, (byte) 0x80, 0x00, (byte) 0x80, (byte) 0x80, 0x00, 0x00, 0x00, (byte) 0x80, 0x00};

    /**
     * Same header and checksum position as controlData; linePatrolSetting fills bytes 4-8 and
     * 10-12.
     */
    private byte[] settingData = {(byte) 0xfa, (byte) 0xf9, (byte) 0xf8, (byte) 0xf7, (byte) 0xf1, 0x03, 0x41, 0x41, 0x6e, 0x00, 0x00, 0x04, 0x6e, 0x01};

    /**
     * Default service and characteristic UUIDs; connectDevice may switch all three to the
     * ae3a/ae3b set, and that choice stays for later connections and writes.
     */
    private String uuid_service = "0000fee0-0000-1000-8000-00805f9b34fb";
    private String uuid_notify = "0000fee1-0000-1000-8000-00805f9b34fb";
    private String uuid_write = "0000fee2-0000-1000-8000-00805f9b34fb";
    /**
     * Read each time scan or scanAndConnect builds a scan rule, so a change applies from the next
     * scan.
     */
    public long timeout = 5000;/* 持续扫描此时长 */
    public int ultrasonic = 0;//储存返回的超声波数据
    public int infrared = 0;//储存返回的红外线数据
    public int leftRids = 0;//储存返回的寻迹左传感器数据
    public int rightRids = 0;//储存返回的寻迹右传感器数据
    /**
     * Shared by both write methods; success is ignored and failures are only logged.
     */
    private BleWriteCallback bleWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
        }

        @Override
        public void onWriteFailure(BleException e) {
            BleLog.i("onWriteFailure:" + e.getDescription());
        }
    };

    /**
     * The static nested DataHolder creates the single instance when getInstance first touches it.
     */
    public static CbrickNewBleUtil getInstance() {
        return DataHolder.holder;
    }

    public void init(Application context) {
        BleManager.getInstance().init(context);
    }

    public BleDevice getMyBleDevice() {
        return myBleDevice;
    }

    public void setBleStatusCallback(BleStatusCallback listener) {
        this.listener = listener;
    }

    /**
     * True only when a device is stored and the library also reports it connected.
     */
    public boolean isConnecting() {
        return myBleDevice != null && BleManager.getInstance().isConnected(myBleDevice);
    }

    /**
     * Clears the device and sensor readings and rebuilds both frames; the UUID strings picked by
     * connectDevice are kept.
     */
    public void disconnect() {
        if (myBleDevice != null) {
            BleManager.getInstance().disconnect(myBleDevice);
        }
        myBleDevice = null;
        ultrasonic = 0;
        infrared = 0;
        leftRids = 0;
        rightRids = 0;
        resetControlData();
        resetSettingData();
    }

    public void destroy() {
        BleManager.getInstance().destroy();
    }

    //重置controlData
    public void resetControlData() {
        // Builds a new array, so an array passed earlier to setData is no longer written to; the
        // checksum byte is back at 0x00 until the next setter.
        controlData = new byte[]{(byte) 0xfa, (byte) 0xf9, (byte) 0xf8, (byte) 0xf7, (byte) 0x80, (byte) 0x80, 0x00, (byte) 0x80, (byte) 0x80, 0x00, 0x00, 0x00, (byte) 0x80, 0x00};
    }

    //重置settingData
    public void resetSettingData() {
        settingData = new byte[]{(byte) 0xfa, (byte) 0xf9, (byte) 0xf8, (byte) 0xf7, (byte) 0xf1, 0x03, 0x41, 0x41, 0x6e, 0x00, 0x00, 0x04, 0x6e, 0x01};
    }

    /**
     * Source of the byte written at settingData index 10.
     */
    private final Random random = new Random();

    public void cancelScan() {
        BleManager.getInstance().cancelScan();
    }

    /**
     * No connection is made here; results reach the listener per device and then as one final
     * list.
     */
    public void scan() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, "RALDEZO_")   // 设置设置需要过滤的设备名字
                .setScanTimeOut(timeout)              // 设置扫描超时时长
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                BleLog.i("onScanStarted");
                if (listener != null) {
                    listener.onScanStarted(success);
                }
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {

            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                BleLog.i("onScanning");
                if (listener != null) {
                    listener.onScanning(bleDevice);
                    // The listener gets onScanning first, then onScanFail when the device is null.
                    if (bleDevice == null) {
                        listener.onScanFail();
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                BleLog.i("onScanFinished");
                if (listener != null) {
                    listener.onScanFinished(scanResultList);
                }
            }
        });
    }

    public void scanAndConnect() {
        // Cleared first so isConnecting reports false until a new connection succeeds.
        myBleDevice = null;
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, "RALDEZO_")   // 设置设置需要过滤的设备名字
                .setScanTimeOut(timeout)              // 设置扫描超时时长
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {
            @Override
            public void onScanStarted(boolean success) {
                if (listener != null) {
                    listener.onScanStarted(success);
                }
            }

            @Override
            public void onScanning(BleDevice bleDevice) {

            }

            @Override  //扫描完成后，如果找到有效设备，则传递
            public void onScanFinished(BleDevice scanResult) {
                if (listener != null) {
                    listener.onScanFinished(scanResult);
                    // A null result still goes to onScanFinished, followed by onScanFail.
                    if (scanResult == null) {
                        listener.onScanFail();
                    }
                }
            }

            @Override
            public void onStartConnect() {//开始尝试连接
                if (listener != null) {
                    listener.onStartConnect();
                }
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {//连接失败
                if (listener != null) {
                    listener.onConnectFail();
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {//连接成功后，对于低功耗指令在这里请求
                // The listener runs before myBleDevice is set, so getMyBleDevice inside
                // onConnectSuccess still returns null here.
                if (listener != null) {
                    listener.onConnectSuccess();
                }
                myBleDevice = bleDevice;
                // Subscribes at once with the current UUID strings; scanAndConnect never inspects
                // services, so these are the defaults or whatever the last connectDevice picked.
                notifyData();
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {//断开连接
                if (listener != null) {
                    listener.onDisConnected();
                }
                // Only the device is cleared; sensor values and frames keep their last contents,
                // unlike disconnect().
                myBleDevice = null;
            }
        });
    }

    //手动连接备用
    public void connectDevice(BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                BleLog.i("onStartConnect");
                if (listener != null) {
                    listener.onStartConnect();
                }
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                BleLog.i("onConnectFail");
                if (listener != null) {
                    listener.onConnectFail();
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                BleLog.i("onConnectSuccess");
                // Stored before the listener runs, so getMyBleDevice already works inside
                // onConnectSuccess.
                myBleDevice = bleDevice;
                if (listener != null) {
                    listener.onConnectSuccess();
                }

                List<BluetoothGattService> serviceList = gatt.getServices();
                // A service whose UUID contains ae3a wins and stops the loop, while any other
                // service resets the defaults. With services [fee0, ae3a] the result is the ae3a
                // set, and with an empty list the previous UUIDs stay.
                for (BluetoothGattService service : serviceList) {
                    if (service.getUuid().toString().contains("ae3a")) {
                        uuid_service = "0000ae3a-0000-1000-8000-00805f9b34fb";
                        uuid_write = "0000ae3b-0000-1000-8000-00805f9b34fb";
                        // In this set, write and notify use the same characteristic.
                        uuid_notify = "0000ae3b-0000-1000-8000-00805f9b34fb";
                        break;
                    } else {
                        uuid_service = "0000fee0-0000-1000-8000-00805f9b34fb";
                        uuid_notify = "0000fee1-0000-1000-8000-00805f9b34fb";
                        uuid_write = "0000fee2-0000-1000-8000-00805f9b34fb";
                    }
                }
                // Subscribes 500 ms later on the main thread rather than immediately.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyData();
                    }
                }, 500);

            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                BleLog.i("onDisConnected");
                if (listener != null) {
                    listener.onDisConnected();
                }
                myBleDevice = null;
            }
        });
    }

    /**
     * Uses the stored device and the current UUID strings; each incoming packet overwrites all
     * four sensor fields.
     */
    public void notifyData() {
        BleManager.getInstance().notify(
                myBleDevice,
                uuid_service,
                uuid_notify,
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
                        // Each reading is the unsigned byte 0..255 at a fixed index; a packet
                        // shorter than 9 bytes throws ArrayIndexOutOfBoundsException.
                        ultrasonic = data[4] & 0xFF;
                        infrared = data[8] & 0xFF;
                        leftRids = data[7] & 0xFF;
                        rightRids = data[8] & 0xFF;
                    }
                });
    }

    /**
     * Sends controlData as it stands; every setter in this class refreshes the checksum first,
     * while the reset methods leave it at 0x00.
     */
    public void writeControlData() {
        BleManager.getInstance().write(myBleDevice, uuid_service, uuid_write, controlData, bleWriteCallback);
    }

    public void writeSettingData() {
        BleManager.getInstance().write(myBleDevice, uuid_service, uuid_write, settingData, bleWriteCallback);
    }

    /**
     * Index 9 becomes the sum of the other 13 bytes plus 0x42, kept to the low 8 bits. Signed byte
     * addition gives the same low 8 bits. Default controlData: 0xfa+0xf9+0xf8+0xf7 = 994, five 0x80
     * bytes add 640 and 0x42 adds 66, so 1700 mod 256 = 164 = 0xA4. Arrays shorter than 14 bytes
     * throw ArrayIndexOutOfBoundsException.
     */
    private static void dataCRC(byte[] data) {
        data[9] = (byte) (data[0] + data[1] + data[2] + data[3] + data[4] + data[5] + data[6] +
                data[7] + data[8] + data[10] + data[11] + data[12] + data[13] + 0x42);
    }

    /**
     * Sets both motor bytes, recomputes the checksum and sends at once. From the default frame,
     * controlMotor((byte) 0x90, (byte) 0x80) raises the sum by 0x10, so index 9 becomes 0xB4
     * instead of 0xA4.
     */
    public void controlMotor(byte motorA,byte motorB) {
        controlData[4] = motorA;
        controlData[5] = motorB;
        dataCRC(controlData);
        writeControlData();
    }

    /**
     * Changes only motor A; motor B keeps its last value in the frame.
     */
    public void controlMotorA(byte motorA) {
        controlData[4] = motorA;
        dataCRC(controlData);
        writeControlData();
    }

    public void controlMotorB(byte motorB) {
        controlData[5] = motorB;
        dataCRC(controlData);
        writeControlData();
    }

    //开启寻线
    public void startLinePatrol() {
        // Only updates the frame and its checksum. Nothing is sent until writeControlData or a
        // controlMotor call.
        controlData[11] = 0x04;
        CbrickNewBleUtil.dataCRC(controlData);
    }

    //关闭寻线
    public void stopLinePatrol() {
        // Like startLinePatrol, it only edits the frame; the flag reaches the device with the next
        // control write.
        controlData[11] = 0x00;
        CbrickNewBleUtil.dataCRC(controlData);
    }

    /**
     * Keeps the caller's array itself, not a copy, and writes the checksum into it. It needs at
     * least 14 bytes, and later motor and line-patrol calls modify that same array.
     */
    public void setData(byte[] data) {
        this.controlData = data;
        dataCRC(controlData);
    }

    /**
     * Like the line-patrol toggles, this only prepares settingData; writeSettingData sends it.
     */
    public void linePatrolSetting(byte soulColor1,byte soulColor2,byte soulColor3,byte soulColor4,byte soulColor5,byte speed) {
        settingData[4] = soulColor1;
        settingData[5] = soulColor2;
        settingData[6] = soulColor3;
        settingData[7] = soulColor4;
        settingData[8] = soulColor5;
        // Index 10 gets a fresh random byte on each call, so two calls with the same arguments
        // usually differ in bytes 10 and 9.
        settingData[10] = (byte) random.nextInt(256);
        settingData[11] = 0x04;
        settingData[12] = speed;
        CbrickNewBleUtil.dataCRC(settingData);
    }

    //关闭寻线设定
    public void stopLinePatrolSetting() {
        // Also randomizes index 10 and recomputes the checksum, leaving the colour and speed bytes
        // as last set.
        settingData[10] = (byte) random.nextInt(256);
        settingData[11] = 0x00;
        CbrickNewBleUtil.dataCRC(settingData);
    }

    private static class DataHolder {
        private static CbrickNewBleUtil holder = new CbrickNewBleUtil();
    }
}
