/*
 * Re-runs lockDoors with the failed attempt's notification flag and BleLockDoorsCallback, so the
 * results reach the same caller.
 */
package com.callebex.sdk.service;

class RetryLockDoors extends KeycoreService.RetryableAction {
    final LockDoorsAdapter lockAdapter;

    RetryLockDoors(LockDoorsAdapter lockAdapter) {
        this.lockAdapter = lockAdapter;
    }

    @Override
    public void retry() {
        lockAdapter.service.lockDoors(lockAdapter.showNotification, lockAdapter.lockCallback);
    }
}
