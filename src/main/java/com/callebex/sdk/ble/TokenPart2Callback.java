/*
 * Write-completion listener for the second token part; after logging, it starts the key
 * operation's timer when the action expects a result.
 */
package com.callebex.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.callebex.sdk.ble.gatt.CharacteristicListener;
import com.callebex.sdk.core.tool.OtaLogger;

/**
 *
 * {@link CharacteristicListener} implementation called once token part 2 is written
 */

class TokenPart2Callback implements CharacteristicListener {

    final VehicleActionTask manager;

    /*package*/ TokenPart2Callback(VehicleActionTask manager) {
        this.manager = manager;
    }

    @Override
    public void onCharacteristic(BluetoothGattCharacteristic part1Response) {
        OtaLogger.log(Log.DEBUG, "BleManager", "token part 2 written !");

        if (manager.expectsResult) {
            // getKeyOperation falls back to a new DroppedVehicleDataCallback when no key operation
            // is set, so this call never receives null.
            manager.manager.getKeyOperation().startTimer();
        }
    }

}
