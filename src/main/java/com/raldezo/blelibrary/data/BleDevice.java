package com.raldezo.blelibrary.data;

import android.bluetooth.BluetoothDevice;

/**
 * A remote BLE device as the library hands it around; its MAC is the device's address.
 */
public class BleDevice {

    private final BluetoothDevice mDevice;

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getMac() {
        return mDevice == null ? null : mDevice.getAddress();
    }
}
