/*
 * Pairs with a device using BLE advertising and scanning only. connect advertises the given bytes
 * as manufacturer data and scans for an advertisement whose bytes 2 and 3 equal the app id held in
 * BlueDataUtils. A match or the 4000 ms timeout ends both through stopScan, which reports to the
 * ConnectListener. startControlAdvertising then broadcasts control bytes through the advertiser
 * that connect obtained. init must run before connect, and the flags, handler and shared
 * BlueDataUtils carry state between calls.
 */
package robot.kidsmind.com.blueutils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.util.List;

import robot.kidsmind.com.log.Logger;

public class SendBluetoothManager {
    private static final String TAG = "BluetoothManager";
    private BluetoothLeScanner mBluetoothLeSanner;
    private BluetoothAdapter mBluetoothAdapter;
    private AdvertiseData myAdvertiseData;
    private AdvertiseSettings myAdvertiseSettings;
    private ConnectListener connectListener;
    /**
     * Set true by a scan match or by stopScan; cleared by connect, disconnect and a failed pairing
     * advertisement. isConnecting returns it.
     */
    private boolean connectSuccess;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private BlueDataUtils dataUtils;

    private AdvertiseCallback connectCallback = new AdvertiseCallback() {

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Logger.d(TAG, "发送对码成功: " + settingsInEffect.toString());
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Logger.d(TAG, "发送对码失败: " + errorCode);
            // The scan and its timeout keep running, so stopScan can still report connectSuccess
            // after this connectFail.
            connectSuccess = false;
            if (connectListener != null) {
                connectListener.connectFail();
            }
        }

    };

    /**
     * Control advertisement failures are only logged; the listener is not told.
     */
    private AdvertiseCallback controlAdvertiseCallback = new AdvertiseCallback() {

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Logger.d(TAG, "发码succeeds: " + settingsInEffect.toString());
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Logger.d(TAG, "发码failed: " + errorCode);
        }

    };

    private static class DataHolder {
        private static SendBluetoothManager holder = new SendBluetoothManager();
    }

    public static SendBluetoothManager getInstance() {
        return DataHolder.holder;
    }

    /**
     * connect dereferences both fields, so this must run first; the default adapter is null on
     * devices without Bluetooth.
     */
    void init(BlueDataUtils blueDataUtils) {
        dataUtils = blueDataUtils;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isOpen() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    boolean isConnecting() {
        return connectSuccess;
    }

    void connect(byte[] data) {
        // Resets the result and the matched payload so a match from an earlier connect is not
        // reported again.
        connectSuccess = false;
        dataUtils.data = null;
        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        // Stops a pairing advertisement that is still running, so connectCallback can be started
        // again.
        stopConnectAdvertising();
        myAdvertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true).setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        // startControlAdvertising uses the same manufacturer id.
        myAdvertiseData = new AdvertiseData.Builder().addManufacturerData(115200, data).build();
        scanBluetooth();
        // Cancels the timeout and delayed start of any earlier connect before posting new ones. If
        // a scan was already running, scanBluetooth returned early and this new timeout ends it.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(() -> {
            // After 4000 ms without a match, stopScan ends scan and advertising and still reports
            // success, with null data.
            if (!connectSuccess) {
                stopScan();
            }
        }, SCAN_TIME);
        // Advertising starts 100 ms after the scan.
        mHandler.postDelayed(() -> startConnectAdvertising(), 100);
    }

    private void startConnectAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            try {
                mBluetoothLeAdvertiser.startAdvertising(myAdvertiseSettings, myAdvertiseData, connectCallback);
                Logger.d(TAG, "connecting");
            } catch (Exception e1) {
                // A failure to advertise reports connectFail, but the scan and its posted timeout
                // continue.
                if (connectListener != null) {
                    connectListener.connectFail();
                }
                Logger.d(TAG, "connecterror: " + e1);
            }
        } else {
            if (connectListener != null) {
                connectListener.connectFail();
            }
            Logger.d(TAG, "connecterror: 不支持");
        }
    }

    /**
     * An IllegalStateException is logged and swallowed so connect and stopScan go on.
     */
    private void stopConnectAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            try {
                mBluetoothLeAdvertiser.stopAdvertising(connectCallback);
                Logger.d(TAG, "closeConnectSuccess");
            } catch (IllegalStateException e) {
                Logger.d(TAG, "closeConnectError: " + e);
            }
        }
    }

    /**
     * Stops both advertisements and clears the flag, but leaves a running scan and its pending
     * timeout in place, and that timeout can still call stopScan.
     */
    void disconnect() {
        if (mBluetoothLeAdvertiser != null) {
            try {
                mBluetoothLeAdvertiser.stopAdvertising(controlAdvertiseCallback);
                mBluetoothLeAdvertiser.stopAdvertising(connectCallback);
            } catch (IllegalStateException e) {
                Logger.d(TAG, "disconnectError: " + e);
            }
        }
        if (myAdvertiseData != null) {
            myAdvertiseData = null;
        }
        connectSuccess = false;
    }

    /**
     * Replaces any running control advertisement. Nothing is sent until connect has found an
     * advertiser. Settings from connect are reused when present.
     */
    void startControlAdvertising(byte[] data) {
        stopControlAdvertising();
        if (myAdvertiseSettings == null) {
            myAdvertiseSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(true).setTimeout(0)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
        }
        myAdvertiseData = new AdvertiseData.Builder().addManufacturerData(115200, data).build();
        if (mBluetoothLeAdvertiser != null) {
            // Unlike the stop methods, exceptions from startAdvertising are not caught here.
            mBluetoothLeAdvertiser.startAdvertising(myAdvertiseSettings, myAdvertiseData, controlAdvertiseCallback);
        }
    }

    void stopControlAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            try {
                mBluetoothLeAdvertiser.stopAdvertising(controlAdvertiseCallback);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
                Logger.d(TAG, "stopControlAdvertisingError");
            }
        }
    }

    private static final int SCAN_TIME = 4000;

    /**
     * Set before a scan starts and cleared by stopScan or a scan failure; it blocks a second scan
     * and drops results that arrive after a stop.
     */
    private boolean mScanning = false;
    /**
     * Main-looper handler, so the timeout and the delayed advertising start run on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (!mScanning) {
                return;
            }
            ScanRecord record = result.getScanRecord();
            if (record == null) {
                return;
            }
            // Entries are keyed by manufacturer id, and all of them are checked whatever the id.
            SparseArray<byte[]> bytes = record.getManufacturerSpecificData();
            if (bytes != null) {
                for (int i = 0; i < bytes.size(); i++) {
                    // Length over 3 is needed to read indices 2 and 3. Both sides compare as
                    // signed bytes, so appid1 (byte) 200 = -56 matches a payload byte 0xC8.
                    if (bytes.valueAt(i).length > 3) {
                        if (bytes.valueAt(i)[2] == dataUtils.getAppid1() && bytes.valueAt(i)[3] == dataUtils.getAppid2()) {
                            dataUtils.data = bytes.valueAt(i);
                            connectSuccess = true;
                            // The loop does not break, so another matching entry in the same
                            // record calls stopScan again and the listener hears success twice.
                            stopScan();
                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Clearing the flag lets the next connect scan again; the pending timeout still calls
            // stopScan.
            mScanning = false;
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    Log.e(TAG, "无法启动扫描，因为应用程序已经启动相同设置的BLE扫描。");
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    Log.e(TAG, "无法启动扫描，app无法注册。");
                    break;
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Log.e(TAG, "不支持此功能，无法启动电源优化扫描。");
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    Log.e(TAG, "由于内部错误无法启动扫描。");
                    break;
                case ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                    Log.e(TAG, "无法启动扫描，因为应用程序试图扫描太频繁。");
                    break;
            }
        }
    };

    private void scanBluetooth() {
        if (mScanning) {
            Logger.d(TAG, "正在扫描中，开启失败");
            return;
        }
        if (mBluetoothAdapter != null) {
            mBluetoothLeSanner = mBluetoothAdapter.getBluetoothLeScanner();
            // Null while Bluetooth is switched off.
            if (mBluetoothLeSanner == null) {
                return;
            }
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);  /* 扫描模式，高级 */
            // The match mode and callback type setters exist only from API 23.
            if (Build.VERSION.SDK_INT >= 23) {  /* 匹配模式，攻击性 */
                builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            }
            // Set before startScan, since onScanResult ignores results while it is false.
            mScanning = true;
            // No filters are given, so every advertisement reaches onScanResult, which does the
            // matching.
            mBluetoothLeSanner.startScan(null, builder.build(), scanCallback);
        } else {
            Logger.d(TAG, "BluetoothAdapter为空,开启扫描失败");
        }
    }

    /**
     * Also ends the connect advertisement. The listener always receives connectSuccess. Without a
     * match, connectSuccess is forced true and result is null, since connect cleared
     * dataUtils.data.
     */
    private void stopScan() {
        stopConnectAdvertising();
        mScanning = false;
        if (mBluetoothLeSanner != null) {
            mBluetoothLeSanner.stopScan(scanCallback);  /* 停止扫描 */
        }
        if (connectListener != null) {
            // connectSuccess is true after either branch, so isConnecting reports true even when
            // the timeout ended the scan without a match.
            if (connectSuccess) {
                connectListener.connectSuccess(dataUtils.data);
            } else {
                Logger.d(TAG, "stopScan connectSuccess false and set success");
                connectSuccess = true;
                connectListener.connectSuccess(dataUtils.data);
            }
        }
    }

}
