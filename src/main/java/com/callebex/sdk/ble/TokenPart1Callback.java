/*
 * Write-completion listener for the first token part of a vehicle action; it only logs a debug
 * entry.
 */
package com.callebex.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.callebex.sdk.ble.gatt.CharacteristicListener;
import com.callebex.sdk.core.tool.OtaLogger;

/**
 *
 * {@link CharacteristicListener} implementation logging token part 1 write
 */

class TokenPart1Callback implements CharacteristicListener {

    final VehicleActionTask manager;

    /*package*/ TokenPart1Callback(VehicleActionTask manager) {
        this.manager = manager;
    }

    @Override
    public void onCharacteristic(BluetoothGattCharacteristic part1Response) {
        // Nothing beyond logging happens here; starting the result timer is left to the part 2
        // callback.
        OtaLogger.log(Log.DEBUG, "BleManager", "token part 1 written !");
    }

}
