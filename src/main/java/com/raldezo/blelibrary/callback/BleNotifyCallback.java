/*
 * Receives the result of BleManager.notify and then each changed value, all on the main thread.
 */
package com.raldezo.blelibrary.callback;

import com.raldezo.blelibrary.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
