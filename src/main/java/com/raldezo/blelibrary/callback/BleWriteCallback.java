/*
 * Receives the outcome of one BleManager.write on the main thread; current and total are both 1.
 */
package com.raldezo.blelibrary.callback;

import com.raldezo.blelibrary.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
