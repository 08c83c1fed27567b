package com.raldezo.blelibrary.callback;

import com.raldezo.blelibrary.data.BleDevice;

/**
 * Scans for the first device the rule keeps, then connects to it with the BleGattCallback calls.
 */
public abstract class BleScanAndConnectCallback extends BleGattCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    /** The device found, or null when the scan timed out without one. */
    public abstract void onScanFinished(BleDevice scanResult);
}
