/*
 * Sets the sync state of every stored log back to NEW, not just logs in one state, so any batch
 * left in progress becomes NEW again.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.service.object.SyncState;

import java.util.List;

/**
 * Reset all logs sync states to NEW
 */
class ResetPendingLogsTask implements Runnable {
    final KeycoreService service;

    ResetPendingLogsTask(KeycoreService service) {
        this.service = service;
    }

    @Override
    public void run() {

        // Any exception is swallowed, so a failed reset goes unreported.
        try {

            List<LogAction> actions = service.logActionService.getAll();

            if (actions != null && !actions.isEmpty()) {
                service.logActionService.changeLogSyncState(actions, SyncState.NEW);
            }

        } catch (Exception ignored) {
        }
    }
}
