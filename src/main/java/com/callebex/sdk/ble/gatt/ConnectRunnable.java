/*
 * Holds the arguments of one GattManager.connect call so that drive can post it to the main looper
 * on devices below API 21. run only forwards them, so the connection opens whenever the main
 * thread reaches it.
 */
package com.callebex.sdk.ble.gatt;

import android.bluetooth.BluetoothDevice;

import com.callebex.sdk.ble.operation.GattOperation;

class ConnectRunnable implements Runnable {
    final GattManager manager;
    final String address;
    final BluetoothDevice device;
    final GattOperation operation;

    ConnectRunnable(GattManager manager, String address, BluetoothDevice device, GattOperation operation) {
        this.manager = manager;
        this.address = address;
        this.device = device;
        this.operation = operation;
    }

    @Override
    public void run() {
        this.manager.connect(this.address, this.device, this.operation);
    }
}
