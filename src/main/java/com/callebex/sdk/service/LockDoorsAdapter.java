/*
 * Routes the BLE results of a lock-doors operation to the caller's BleLockDoorsCallback in stages.
 * Vehicle data goes through handleCsmDataCallback, and notifyIfReady reports onLockingDoors.
 * onEventsPending reports onLockPerformed with the pending flag. A BLE error goes to
 * configureCsmTime along with a RetryLockDoors built on this adapter.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.OperationCallback;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class LockDoorsAdapter extends OperationCallback {
    final KeycoreService service;
    final BleLockDoorsCallback lockCallback;
    final boolean showNotification;

    LockDoorsAdapter(KeycoreService service, BleLockDoorsCallback lockCallback, boolean showNotification) {
        this.service = service;
        this.lockCallback = lockCallback;
        this.showNotification = showNotification;
    }

    @Override
    public void onVehicleSynthesis(VehicleSynthesis vehicleData) {
        service.handleCsmDataCallback("lockDoors", lockCallback, vehicleData);
    }

    @Override
    public void notifyIfReady() {
        if (lockCallback != null) {
            lockCallback.onLockingDoors();
        }
    }

    @Override
    public void onEventsPending(boolean eventsPending) {
        // The engine adapters do not override this step, but the lock result is passed on here
        // with whether events are still pending.
        if (lockCallback != null) {
            lockCallback.onLockPerformed(eventsPending);
        }
    }

    @Override
    public void onBleError(BleError error) {
        service.configureCsmTime("lockDoors", lockCallback, error, new RetryLockDoors(this));
    }
}
