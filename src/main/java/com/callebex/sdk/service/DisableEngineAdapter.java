/*
 * Routes the BLE results of a disable-engine operation to the caller's callback. Vehicle data goes
 * through handleCsmDataCallback and readiness becomes onDisableEngine. A BLE error goes to
 * configureCsmTime along with a RetryDisableEngine built on this adapter.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.OperationCallback;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class DisableEngineAdapter extends OperationCallback {
    final KeycoreService service;
    final BleDisableEngineCallback callback;
    /**
     * Read by RetryDisableEngine so that disableEngine is reissued with the same notification flag
     * and callback.
     */
    final boolean showNotification;

    DisableEngineAdapter(KeycoreService service, BleDisableEngineCallback callback, boolean showNotification) {
        this.service = service;
        this.callback = callback;
        this.showNotification = showNotification;
    }

    @Override
    public void onVehicleSynthesis(VehicleSynthesis vehicleData) {
        service.handleCsmDataCallback("disableEngine", callback, vehicleData);
    }

    @Override
    public void notifyIfReady() {
        if (callback != null) {
            callback.onDisableEngine();
        }
    }

    @Override
    public void onBleError(BleError error) {
        service.configureCsmTime("disableEngine", callback, error, new RetryDisableEngine(this));
    }
}
