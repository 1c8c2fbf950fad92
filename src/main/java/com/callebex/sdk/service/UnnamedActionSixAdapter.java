/*
 * Routes the BLE results of the unnamedActionSix operation to the caller's
 * BleUnnamedActionSixCallback. Vehicle data goes through handleCsmDataCallback, and notifyIfReady
 * reports onUnnamedActionSix. A BLE error goes to configureCsmTime along with a
 * RetryUnnamedActionSix built on this adapter.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.OperationCallback;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionSixCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class UnnamedActionSixAdapter extends OperationCallback {
    final KeycoreService service;
    final BleUnnamedActionSixCallback callback;
    /**
     * Read by RetryUnnamedActionSix so that a retry keeps the same notification flag.
     */
    final boolean showNotification;

    UnnamedActionSixAdapter(KeycoreService service, BleUnnamedActionSixCallback callback, boolean showNotification) {
        this.service = service;
        this.callback = callback;
        this.showNotification = showNotification;
    }

    @Override
    public void onVehicleSynthesis(VehicleSynthesis vehicleData) {
        service.handleCsmDataCallback("unnamedActionSix", callback, vehicleData);
    }

    @Override
    public void notifyIfReady() {
        // With a null callback the readiness report is dropped without any error.
        if (callback != null) {
            callback.onUnnamedActionSix();
        }
    }

    @Override
    public void onBleError(BleError error) {
        service.configureCsmTime("unnamedActionSix", callback, error, new RetryUnnamedActionSix(this));
    }
}
