package com.callebex.sdk.service;

/**
 * Retry used when the engine-aware unlock fails; it re-sends through unlockDoors with the same
 * flag, variant and callback.
 */
class RetryUnlockDoorsEngine extends KeycoreService.RetryableAction {
    final UnlockDoorsEngineAdapter unlockAdapter;

    RetryUnlockDoorsEngine(UnlockDoorsEngineAdapter unlockAdapter) {
        this.unlockAdapter = unlockAdapter;
    }

    @Override
    public void retry() {
        unlockAdapter.service.unlockDoors(unlockAdapter.showNotification, unlockAdapter.skipEngineCheck, unlockAdapter.unlockCallback);
    }
}
