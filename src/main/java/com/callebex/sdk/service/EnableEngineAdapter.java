/*
 * Routes the BLE results of an enable-engine operation to the caller's callback. Vehicle data goes
 * through handleCsmDataCallback and readiness becomes onEnableEngine. A BLE error goes to
 * configureCsmTime along with a RetryEnableEngine built on this adapter.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.OperationCallback;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class EnableEngineAdapter extends OperationCallback {
    final KeycoreService service;
    final BleEnableEngineCallback callback;
    /**
     * Read by RetryEnableEngine so that a retry reissues enableEngine with the same notification
     * flag and callback.
     */
    final boolean showNotification;

    EnableEngineAdapter(KeycoreService service, BleEnableEngineCallback callback, boolean showNotification) {
        this.service = service;
        this.callback = callback;
        this.showNotification = showNotification;
    }

    @Override
    public void onVehicleSynthesis(VehicleSynthesis vehicleData) {
        service.handleCsmDataCallback("enableEngine", callback, vehicleData);
    }

    @Override
    public void notifyIfReady() {
        if (callback != null) {
            callback.onEnableEngine();
        }
    }

    @Override
    public void onBleError(BleError error) {
        service.configureCsmTime("enableEngine", callback, error, new RetryEnableEngine(this));
    }
}
