/*
 * Routes the BLE results of the unnamedActionFive operation to the caller's
 * BleUnnamedActionFiveCallback. Vehicle data goes through handleCsmDataCallback, and notifyIfReady
 * reports onUnnamedActionFive. A BLE error goes to configureCsmTime along with a
 * RetryUnnamedActionFive built on this adapter.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.OperationCallback;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFiveCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class UnnamedActionFiveAdapter extends OperationCallback {
    final KeycoreService service;
    final BleUnnamedActionFiveCallback callback;
    /**
     * Read by RetryUnnamedActionFive so that a retry keeps the same notification flag.
     */
    final boolean showNotification;

    UnnamedActionFiveAdapter(KeycoreService service, BleUnnamedActionFiveCallback callback, boolean showNotification) {
        this.service = service;
        this.callback = callback;
        this.showNotification = showNotification;
    }

    @Override
    public void onVehicleSynthesis(VehicleSynthesis vehicleData) {
        service.handleCsmDataCallback("unnamedActionFive", callback, vehicleData);
    }

    @Override
    public void notifyIfReady() {
        // With a null callback the readiness report is dropped without any error.
        if (callback != null) {
            callback.onUnnamedActionFive();
        }
    }

    @Override
    public void onBleError(BleError error) {
        service.configureCsmTime("unnamedActionFive", callback, error, new RetryUnnamedActionFive(this));
    }
}
