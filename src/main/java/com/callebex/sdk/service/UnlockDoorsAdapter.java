/*
 * Routes the BLE results of a plain unlock to the caller's BleUnlockDoorsCallback. Vehicle data
 * goes through handleCsmDataCallback, and notifyIfReady reports onUnlockingDoors. onEventsPending
 * reports onUnlockPerformed with the pending flag. A BLE error goes to configureCsmTime along with
 * a RetryUnlockDoors. Unlike UnlockDoorsEngineAdapter, it never disables the engine first.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.OperationCallback;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class UnlockDoorsAdapter extends OperationCallback {
    final KeycoreService service;
    final BleUnlockDoorsCallback unlockCallback;
    /**
     * Read by RetryUnlockDoors so that the unlock is reissued with the same notification flag and
     * callback.
     */
    final boolean showNotification;

    UnlockDoorsAdapter(KeycoreService service, BleUnlockDoorsCallback unlockCallback, boolean showNotification) {
        this.service = service;
        this.unlockCallback = unlockCallback;
        this.showNotification = showNotification;
    }

    @Override
    public void onVehicleSynthesis(VehicleSynthesis vehicleData) {
        service.handleCsmDataCallback("unlockDoors", unlockCallback, vehicleData);
    }

    @Override
    public void notifyIfReady() {
        if (unlockCallback != null) {
            unlockCallback.onUnlockingDoors();
        }
    }

    @Override
    public void onEventsPending(boolean eventsPending) {
        if (unlockCallback != null) {
            unlockCallback.onUnlockPerformed(eventsPending);
        }
    }

    @Override
    public void onBleError(BleError error) {
        service.configureCsmTime("unlockDoors", unlockCallback, error, new RetryUnlockDoors(this));
    }
}
