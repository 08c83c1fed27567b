package com.raldezo.blelibrary.callback;

import com.raldezo.blelibrary.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** Every advertisement that passes the rule, repeats included. */
    public abstract void onLeScan(BleDevice bleDevice);

    /** Each matching device once. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
