package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;

class DroppedVehicleDataCallback extends SynthesisCallback {
    final BleManager manager;

    DroppedVehicleDataCallback(BleManager manager, Key key) {
        // The one-argument super constructor sets the timeout to 0, so the no-argument
        // startTimer() only logs an error and starts nothing.
        super(key);
        this.manager = manager;
    }

    @Override
    public void onVehicleSynthesis(VehicleSynthesis vehicleData) {
        OtaLogger.log(Log.DEBUG, "BleManager", "VehicleData::onVehicleData dropped event");
    }

    @Override
    public void onSynthesisError(BleError error) {
        OtaLogger.log(Log.DEBUG, "BleManager", "VehicleData::onSynthesisError " + error + " dropped event");
    }
}
