/*
 * Callback for notified characteristic values, with the sending device's address; GattManager
 * keeps one per characteristic UUID.
 */
package com.callebex.sdk.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicChangeListener {
    void onChanged(String bluetoothAddress, BluetoothGattCharacteristic characteristic);
}
