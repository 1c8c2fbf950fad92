package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.ble.gatt.DataListener;
import com.callebex.sdk.ble.operation.CharacteristicRequest;
import com.callebex.sdk.ble.uuid.GattUuids;
import com.callebex.sdk.core.tool.OtaLogger;

/**
 * Callback handling the first synthesis part and asking for the second one when needed
 */
class FirstSynthesisCallback implements DataListener {

    final GetVehicleDataTask task;

    FirstSynthesisCallback(GetVehicleDataTask task) {
        this.task = task;
    }

    /**
     * Every part is added to the current key operation. The second characteristic is enqueued only
     * once isLastPartReceived reports true.
     */
    @Override
    public void onData(byte[] data) {
        OtaLogger.log(Log.DEBUG, "BleManager", "Synthesis received");
        // This relies on manager.keyOperation still being set. The request must not be allowed to
        // outlive its operation.
        task.manager.getKeyOperation().onSynthesisPart(data);
        if (task.manager.getKeyOperation().isLastPartReceived()) {
            // Ask for the second synthesis part
            task.manager.gattManager.enqueue(new CharacteristicRequest(task.manager.bluetoothDevice, GattUuids.dataService, GattUuids.secondSynthesisCharacteristic, new SecondSynthesisCallback(this)));
        }
    }

}
