/*
 * GATT operation that asks the connected device to disconnect. It is always enabled and keeps the
 * base class timeout of 10000.
 */
package com.callebex.sdk.ble.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public class DisconnectOperation extends GattOperation {

    /**
     * Constructor
     *
     * @param device The device from which to disconnect
     */
    public DisconnectOperation(BluetoothDevice device) {
        super(device);
    }

    @Override
    public void performOperation(BluetoothGatt gatt) {
        gatt.disconnect();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
