/*
 * Finishes the unlock flow of UnlockDoorsEngineAdapter once the engine has been disabled. Success
 * reports the unlock result saved at construction. A disable failure is handled as an unlock
 * failure and retried through RetryUnlockDoorsAfterDisable.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class DisableEngineBeforeUnlockCallback extends BleDisableEngineCallback {
    final UnlockDoorsEngineAdapter unlockAdapter;
    /**
     * The eventsPending value from the unlock, held until disabling finishes and then passed to
     * onUnlockPerformed.
     */
    final boolean unlocked;

    DisableEngineBeforeUnlockCallback(UnlockDoorsEngineAdapter unlockAdapter, boolean unlocked) {
        this.unlockAdapter = unlockAdapter;
        this.unlocked = unlocked;
    }

    @Override
    public void onDisableEngine() {
        if (unlockAdapter.unlockCallback != null) {
            unlockAdapter.unlockCallback.onUnlockPerformed(unlocked);
        }
    }

    @Override
    public void onBleError(BleError error) {
        unlockAdapter.service.configureCsmTime("unlockDoors", unlockAdapter.unlockCallback, error, new RetryUnlockDoorsAfterDisable(this));
    }
}
