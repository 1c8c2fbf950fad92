/*
 * Relays the outcome of a vehicle-data request. A received synthesis goes to handleCsmDataCallback
 * under the getVehicleData tag, along with the caller's callback. A BLE error is logged as a
 * failure and then forwarded to the callback if there is one.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.SynthesisListener;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class VehicleDataAdapter implements SynthesisListener {
    final KeycoreService service;
    final BleVehicleDataCallback callback;

    VehicleDataAdapter(KeycoreService service, BleVehicleDataCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onSynthesis(VehicleSynthesis vehicleData) {
        service.handleCsmDataCallback("getVehicleData", callback, vehicleData);
    }

    @Override
    public void onError(BleError error) {
        service.log("getVehicleData", null, KeycoreService.LogSource.EXTERNAL, "onSdkBleError::" + error, null, false);
        if (callback != null) {
            callback.onBleError(error);
        }
    }
}
