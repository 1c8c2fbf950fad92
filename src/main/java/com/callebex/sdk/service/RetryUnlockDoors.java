/*
 * Re-runs the two-argument unlockDoors with the failed attempt's notification flag and callback.
 * No engine-check flag is passed here.
 */
package com.callebex.sdk.service;

class RetryUnlockDoors extends KeycoreService.RetryableAction {
    final UnlockDoorsAdapter unlockAdapter;

    RetryUnlockDoors(UnlockDoorsAdapter unlockAdapter) {
        this.unlockAdapter = unlockAdapter;
    }

    @Override
    public void retry() {
        unlockAdapter.service.unlockDoors(unlockAdapter.showNotification, unlockAdapter.unlockCallback);
    }
}
