/*
 * Gives every scan and connection event an empty default body, so a listener overrides only the
 * events it needs. BleUtil forwards events to the instance set on it.
 */
package com.raldezo.blelibrary.callback;

import com.raldezo.blelibrary.data.BleDevice;

import java.util.List;

public abstract class BleStatusCallback {

    public void onScanStarted(boolean success) {}
    public void onScanning(BleDevice result) {}
    public void onScanFail() {}
    public void onScanFinished(List<BleDevice> scanResultList) {}
    public void onScanFinished(BleDevice scanResult) {}
    public void onStartConnect() {}

    public void onConnectFail() {}

    public void onConnectSuccess() {}

    public void onDisConnected() {}
}
