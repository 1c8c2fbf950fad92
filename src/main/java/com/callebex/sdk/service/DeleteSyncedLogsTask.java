package com.callebex.sdk.service;

/**
 * After logs have been sent, delete log synced
 */
class DeleteSyncedLogsTask implements Runnable {
    private final SendLogCallback parent;

    DeleteSyncedLogsTask(SendLogCallback parent) {
        this.parent = parent;
    }

    /**
     * Deletes every synchronized log, not only the batch this callback sent.
     */
    @Override
    public void run() {
        parent.task.service.logActionService.deleteAllSynchronized();
    }
}
