/*
 * Routes the BLE results of the unnamedActionTwo operation to the caller's
 * BleUnnamedActionTwoCallback. Vehicle data goes through handleCsmDataCallback, and notifyIfReady
 * reports onUnnamedActionTwo. A BLE error goes to configureCsmTime along with a
 * RetryUnnamedActionTwo built on this adapter.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.OperationCallback;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionTwoCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class UnnamedActionTwoAdapter extends OperationCallback {
    final KeycoreService service;
    final BleUnnamedActionTwoCallback callback;
    /**
     * Read by RetryUnnamedActionTwo so that a retry keeps the same notification flag.
     */
    final boolean showNotification;

    UnnamedActionTwoAdapter(KeycoreService service, BleUnnamedActionTwoCallback callback, boolean showNotification) {
        this.service = service;
        this.callback = callback;
        this.showNotification = showNotification;
    }

    @Override
    public void onVehicleSynthesis(VehicleSynthesis vehicleData) {
        service.handleCsmDataCallback("unnamedActionTwo", callback, vehicleData);
    }

    @Override
    public void notifyIfReady() {
        // With a null callback the readiness report is dropped without any error.
        if (callback != null) {
            callback.onUnnamedActionTwo();
        }
    }

    @Override
    public void onBleError(BleError error) {
        service.configureCsmTime("unnamedActionTwo", callback, error, new RetryUnnamedActionTwo(this));
    }
}
