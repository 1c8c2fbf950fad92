/*
 * Routes the BLE results of the unnamedActionFour operation to the caller's
 * BleUnnamedActionFourCallback. Vehicle data goes through handleCsmDataCallback, and notifyIfReady
 * reports onUnnamedActionFour. A BLE error goes to configureCsmTime along with a
 * RetryUnnamedActionFour built on this adapter.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.OperationCallback;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFourCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class UnnamedActionFourAdapter extends OperationCallback {
    final KeycoreService service;
    final BleUnnamedActionFourCallback callback;
    /**
     * Read by RetryUnnamedActionFour so that a retry keeps the same notification flag.
     */
    final boolean showNotification;

    UnnamedActionFourAdapter(KeycoreService service, BleUnnamedActionFourCallback callback, boolean showNotification) {
        this.service = service;
        this.callback = callback;
        this.showNotification = showNotification;
    }

    @Override
    public void onVehicleSynthesis(VehicleSynthesis vehicleData) {
        service.handleCsmDataCallback("unnamedActionFour", callback, vehicleData);
    }

    @Override
    public void notifyIfReady() {
        // With a null callback the readiness report is dropped without any error.
        if (callback != null) {
            callback.onUnnamedActionFour();
        }
    }

    @Override
    public void onBleError(BleError error) {
        service.configureCsmTime("unnamedActionFour", callback, error, new RetryUnnamedActionFour(this));
    }
}
