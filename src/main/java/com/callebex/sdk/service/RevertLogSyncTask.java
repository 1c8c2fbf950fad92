package com.callebex.sdk.service;

import com.callebex.sdk.service.object.SyncState;

/**
 * If logs sync failed, revert log to unsynced state
 */
class RevertLogSyncTask implements Runnable {
    private final SendLogCallback parent;

    RevertLogSyncTask(SendLogCallback parent) {
        this.parent = parent;
    }

    /**
     * Only the logs of the failed batch go back to NEW.
     */
    @Override
    public void run() {
        parent.task.service.logActionService.changeLogSyncState(parent.pendingLogs, SyncState.NEW);
    }
}
