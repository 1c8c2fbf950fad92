/*
 * Used when disabling the engine inside an unlock fails. It restarts the whole unlock through the
 * three-argument unlockDoors instead of retrying the disable step alone. It reuses the
 * notification flag, skipEngineCheck and callback of the original UnlockDoorsEngineAdapter.
 */
package com.callebex.sdk.service;

class RetryUnlockDoorsAfterDisable extends KeycoreService.RetryableAction {
    final DisableEngineBeforeUnlockCallback disableEngineCallback;

    RetryUnlockDoorsAfterDisable(DisableEngineBeforeUnlockCallback disableEngineCallback) {
        this.disableEngineCallback = disableEngineCallback;
    }

    @Override
    public void retry() {
        disableEngineCallback.unlockAdapter.service.unlockDoors(
                disableEngineCallback.unlockAdapter.showNotification,
                disableEngineCallback.unlockAdapter.skipEngineCheck,
                disableEngineCallback.unlockAdapter.unlockCallback
        );
    }
}
