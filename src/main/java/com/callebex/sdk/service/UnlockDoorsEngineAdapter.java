/*
 * Routes the results of an engine-aware unlock to the caller's BleUnlockDoorsCallback. It behaves
 * like UnlockDoorsAdapter except when the unlock completes. At that point it checks the CSM
 * version cached on the service during connection. It may then disable the engine before
 * reporting, handing the unlock result to DisableEngineBeforeUnlockCallback. Errors go to
 * configureCsmTime along with a RetryUnlockDoorsEngine.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.OperationCallback;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class UnlockDoorsEngineAdapter extends OperationCallback {
    final KeycoreService service;
    final BleUnlockDoorsCallback unlockCallback;
    final boolean skipEngineCheck;
    final boolean showNotification;

    UnlockDoorsEngineAdapter(KeycoreService service, BleUnlockDoorsCallback unlockCallback, boolean skipEngineCheck, boolean showNotification) {
        this.service = service;
        this.unlockCallback = unlockCallback;
        this.skipEngineCheck = skipEngineCheck;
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
        // Below CSM version 12 the engine is disabled before the unlock is reported
        if (service.csmVersion != null && service.csmVersion < 12 && !skipEngineCheck) {
            // Example: csmVersion 11.0 with skipEngineCheck false disables the engine first. A
            // version of 12.0, a null version, or skipEngineCheck true reports the unlock at once.
            service.disableEngine(showNotification, new DisableEngineBeforeUnlockCallback(this, eventsPending));
        } else {
            if (unlockCallback != null) {
                unlockCallback.onUnlockPerformed(eventsPending);
            }
        }
    }

    @Override
    public void onBleError(BleError error) {
        service.configureCsmTime("unlockDoors", unlockCallback, error, new RetryUnlockDoorsEngine(this));
    }
}
