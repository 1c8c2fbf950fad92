/*
 * Routes the BLE results of the unnamedActionOne operation to the caller's
 * BleUnnamedActionOneCallback. Vehicle data goes through handleCsmDataCallback, and notifyIfReady
 * reports onUnnamedActionOne. A BLE error goes to configureCsmTime along with a
 * RetryUnnamedActionOne built on this adapter.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.OperationCallback;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionOneCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class UnnamedActionOneAdapter extends OperationCallback {
    final KeycoreService service;
    final BleUnnamedActionOneCallback callback;
    /**
     * Read by RetryUnnamedActionOne so that a retry keeps the same notification flag.
     */
    final boolean showNotification;

    UnnamedActionOneAdapter(KeycoreService service, BleUnnamedActionOneCallback callback, boolean showNotification) {
        this.service = service;
        this.callback = callback;
        this.showNotification = showNotification;
    }

    @Override
    public void onVehicleSynthesis(VehicleSynthesis vehicleData) {
        service.handleCsmDataCallback("unnamedActionOne", callback, vehicleData);
    }

    @Override
    public void notifyIfReady() {
        // With a null callback the readiness report is dropped without any error.
        if (callback != null) {
            callback.onUnnamedActionOne();
        }
    }

    @Override
    public void onBleError(BleError error) {
        service.configureCsmTime("unnamedActionOne", callback, error, new RetryUnnamedActionOne(this));
    }
}
