/*
 * Each run enqueues one ReadRequest whose IntResultCallback returns the value. It does so only
 * while connected, and only when manager.idle shows that the previous read has answered. A
 * disconnect shuts the scheduler down and reports NOT_CONNECTED to the polling callback.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.ble.operation.ReadRequest;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

/**
 * Periodic task reading the RSSI of the connected device
 */
class SynthesisRequestTask implements Runnable {

    final BleManager manager;

    SynthesisRequestTask(BleManager owner) {
        this.manager = owner;
    }

    @Override
    public void run() {
        if (manager.bluetoothState != BluetoothState.CONNECTED) {
            manager.scheduler.shutdown();
            manager.getRssiPollingCallback().onError(BleError.NOT_CONNECTED);
            return;
        }

        if (!manager.idle) {
            return;
        }

        manager.idle = false;

        manager.gattManager.enqueue(new ReadRequest(manager.bluetoothDevice, new IntResultCallback(this)));
    }

}
