/*
 * Turns a characteristic result into a plain completion signal: each time onCharacteristic fires,
 * the held CompletionListener gets onCompleted. The characteristic value is never inspected, so
 * any result, null included, counts as done.
 */
package com.callebex.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.callebex.sdk.ble.callback.CompletionListener;
import com.callebex.sdk.ble.gatt.CharacteristicListener;

/**
 * Generic callback to handle characteristic request then complete by notifying a {@link CompletionListener}.
 */
class CharacteristicDoneCallback implements CharacteristicListener {

    final BleManager manager;
    final CompletionListener callback;

    CharacteristicDoneCallback(BleManager manager, CompletionListener callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onCharacteristic(BluetoothGattCharacteristic value) {
        callback.onCompleted();
    }

}
