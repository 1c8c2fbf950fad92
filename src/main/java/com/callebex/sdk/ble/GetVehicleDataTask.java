/*
 * Starts a vehicle-data read on a connected device. It first checks that Bluetooth is on, that the
 * manager is CONNECTED and that no other vehicle-data read holds manager.keyOperation. It then
 * installs a VehicleDataRequest as keyOperation and enqueues two GATT reads on the data service:
 * the first synthesis part, then the GPS position. FirstSynthesisCallback and
 * SecondSynthesisCallback feed the synthesis parts into keyOperation. VehicleDataRequest clears
 * keyOperation when it delivers a result or an error.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.ble.callback.SynthesisListener;
import com.callebex.sdk.ble.error.BleException;
import com.callebex.sdk.ble.operation.CharacteristicRequest;
import com.callebex.sdk.ble.uuid.GattUuids;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

/**
 * Task to complete getVehicleData from SDK.
 * Starts several {@link CharacteristicRequest} which combined will return synthesis about vehicle.
 */
class GetVehicleDataTask implements Runnable {

    final BleManager manager;
    final Key key;
    final SynthesisListener callback;

    GetVehicleDataTask(BleManager bleManager, Key key, SynthesisListener callback) {
        this.manager = bleManager;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            manager.ensureBluetoothEnabled();
            manager.assertInState(BluetoothState.CONNECTED, BleError.NOT_CONNECTED);
            // keyOperation also serves as the busy flag: a second call made before the first one's
            // result or error is delivered fails here with OPERATION_IN_PROGRESS.
            if (manager.keyOperation != null) {
                throw new BleException(BleError.OPERATION_IN_PROGRESS, "Another action to get vehicle data is on his way");
            }
            manager.currentKey = key;
            manager.keyOperation = new VehicleDataRequest(this, key, 3000);
            if (manager.pendingOperation == null) {
                // Start timeout of the operation
                manager.getKeyOperation().startTimer();
            }
            // First synthesis part
            final CharacteristicRequest vehicleDataRequest = new CharacteristicRequest(manager.bluetoothDevice, GattUuids.dataService, GattUuids.synthesisCharacteristic, new FirstSynthesisCallback(this));
            // Enqueue first synthesis request
            manager.gattManager.enqueue(vehicleDataRequest);

            // GPS position request
            final CharacteristicRequest gpsPositionRequest = new CharacteristicRequest(manager.bluetoothDevice, GattUuids.dataService, GattUuids.gpsPositionCharacteristic, new GpsPositionCallback(this));
            // Enqueue gps position request
            manager.gattManager.enqueue(gpsPositionRequest);
        } catch (BleException e) {
            // Every BleException thrown by the checks above ends here, so the caller hears of the
            // failure through notifyError under the "getVehicleData" tag, and no exception escapes
            // run.
            manager.notifyError("getVehicleData", callback, e);
        }
    }

}
