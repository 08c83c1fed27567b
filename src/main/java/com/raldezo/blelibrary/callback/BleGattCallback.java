/*
 * Extends the platform's GATT callback with four abstract connection hooks that any concrete
 * subclass must implement. BleUtil.connectDevice passes an anonymous subclass to the manager's
 * connect call and forwards each hook to its status listener.
 */
package com.raldezo.blelibrary.callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Build;

import com.raldezo.blelibrary.data.BleDevice;
import com.raldezo.blelibrary.exception.BleException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BleGattCallback extends BluetoothGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);

}
