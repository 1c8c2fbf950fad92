/*
 * Completes a time-set characteristic request by writing one info log entry. Unlike
 * CharacteristicDoneCallback, it notifies no listener, so the outcome shows only in the log.
 */
package com.callebex.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.callebex.sdk.ble.gatt.CharacteristicListener;
import com.callebex.sdk.core.tool.OtaLogger;

/**
 * Callback to handle time set request.
 */
class TimeSetDoneCallback implements CharacteristicListener {

    final BleManager manager;

    TimeSetDoneCallback(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCharacteristic(BluetoothGattCharacteristic characteristic) {
        OtaLogger.log(Log.INFO, "BleManager", "ask random for time set done!");
    }

}
