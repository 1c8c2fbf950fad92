/*
 * Callback that receives a single characteristic, with no device address attached.
 */
package com.callebex.sdk.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicListener {
    void onCharacteristic(BluetoothGattCharacteristic characteristic);
}
