/*
 * Carries a Bluetooth state change as a Runnable and hands it, new state first, to the connection
 * callback that BleManager returns.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.service.ble.enumerator.BluetoothState;

/**
 * Task that notifies a listener regarding bluetooth state change
 */
class BluetoothStateChangeTask implements Runnable {
    final BleManager manager;
    final BluetoothState newState;
    final BluetoothState previousState;

    BluetoothStateChangeTask(BleManager manager, BluetoothState newState, BluetoothState previousState) {
        this.manager = manager;
        this.newState = newState;
        this.previousState = previousState;
    }

    @Override
    public void run() {
        // The callback is looked up when the task runs, not when it is built, so whichever
        // callback is set at that moment is notified.
        manager.getConnectionCallback().onStateChanged(newState, previousState);
    }

}
