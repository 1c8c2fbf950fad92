/*
 * Routes the BLE results of the unnamedActionThree operation to the caller's
 * BleUnnamedActionThreeCallback. Vehicle data goes through handleCsmDataCallback, and
 * notifyIfReady reports onUnnamedActionThree. A BLE error goes to configureCsmTime along with a
 * RetryUnnamedActionThree built on this adapter.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.OperationCallback;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionThreeCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class UnnamedActionThreeAdapter extends OperationCallback {
    final KeycoreService service;
    final BleUnnamedActionThreeCallback callback;
    /**
     * Read by RetryUnnamedActionThree so that a retry keeps the same notification flag.
     */
    final boolean showNotification;

    UnnamedActionThreeAdapter(KeycoreService service, BleUnnamedActionThreeCallback callback, boolean showNotification) {
        this.service = service;
        this.callback = callback;
        this.showNotification = showNotification;
    }

    @Override
    public void onVehicleSynthesis(VehicleSynthesis vehicleData) {
        service.handleCsmDataCallback("unnamedActionThree", callback, vehicleData);
    }

    @Override
    public void notifyIfReady() {
        // With a null callback the readiness report is dropped without any error.
        if (callback != null) {
            callback.onUnnamedActionThree();
        }
    }

    @Override
    public void onBleError(BleError error) {
        service.configureCsmTime("unnamedActionThree", callback, error, new RetryUnnamedActionThree(this));
    }
}
