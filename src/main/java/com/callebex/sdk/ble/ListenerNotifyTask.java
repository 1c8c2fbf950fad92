/*
 * Runnable that passes the BleError held by a BleException to the given ErrorListener when run.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.ble.callback.ErrorListener;
import com.callebex.sdk.ble.error.BleException;

class ListenerNotifyTask implements Runnable {
    final BleManager manager;
    final ErrorListener listener;
    final BleException exception;

    ListenerNotifyTask(BleManager manager, ErrorListener listener, BleException exception) {
        this.manager = manager;
        this.listener = listener;
        this.exception = exception;
    }

    @Override
    public void run() {
        // Only the error value reaches the listener; the exception object itself is not passed on.
        listener.onError(exception.getError());
    }
}
