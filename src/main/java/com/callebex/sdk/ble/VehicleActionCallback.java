/*
 * Receives the result of the vehicle data read tied to a vehicle action. A synthesis goes to the
 * manager's operation handler. An error first clears the pending-operation flag, then reaches the
 * action's callback through notifyError, wrapped in a BleException that names the action.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.ble.callback.SynthesisListener;
import com.callebex.sdk.ble.error.BleException;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Callback for task of performing action
 */
class VehicleActionCallback implements SynthesisListener {

    final VehicleActionTask owner;

    VehicleActionCallback(VehicleActionTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSynthesis(VehicleSynthesis vehicleSynthesis) {
        // Hand the received synthesis to the current operation
        owner.manager.getOperationHandler().onSynthesis(vehicleSynthesis);
    }

    @Override
    public void onError(BleError error) {
        owner.manager.setOperationPending(false);
        owner.manager.notifyError("doVehicleAction::getVehicleData", owner.callback,
                new BleException(error, "Error during reading vehicle data after action " + owner.action));
    }

}
