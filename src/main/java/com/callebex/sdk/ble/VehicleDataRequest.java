/*
 * Completes a getVehicleData call: the synthesis result or error that SynthesisCallback produces
 * is forwarded to the task's listener by posting a delivery to manager.mainHandler.
 */
package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Vehicle data callback for {@link SynthesisCallback}
 */
class VehicleDataRequest extends SynthesisCallback {

    final GetVehicleDataTask task;

    VehicleDataRequest(GetVehicleDataTask task, Key key, int timeout) {
        super(key, timeout);
        this.task = task;
    }

    @Override
    public void onVehicleSynthesis(final VehicleSynthesis vehicleSynthesis) {
        OtaLogger.log(Log.DEBUG, "BleManager", "getVehicleData -> onVehicleData");
        // Cleared before the post, so a new getVehicleData started from the delivered callback is
        // not rejected as OPERATION_IN_PROGRESS.
        task.manager.keyOperation = null;
        task.manager.mainHandler.post(new VehicleDataDelivery(this, vehicleSynthesis));
    }

    @Override
    public void onSynthesisError(BleError error) {
        OtaLogger.log(Log.DEBUG, "BleManager", "getVehicleData -> onSynthesisError: " + error);
        task.manager.keyOperation = null;
        task.manager.mainHandler.post(new SynthesisErrorDelivery(this, error));
    }

}
