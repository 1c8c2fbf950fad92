/*
 * Receives the server's answer to a log upload. On success all synchronized logs are deleted; on
 * failure this batch is set back to NEW. Both run on the database executor.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.ApiCallback;
import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

import java.util.List;

/**
 * Send logs callback
 */
class SendLogCallback implements ApiCallback<Void> {

    final SendLogTask task;
    /**
     * The batch sent by SendLogTask, kept so a failure reverts just these logs.
     */
    final List<LogAction> pendingLogs;

    SendLogCallback(SendLogTask task, List<LogAction> pendingLogs) {
        this.task = task;
        this.pendingLogs = pendingLogs;
    }

    @Override
    public void onSuccess(Void aVoid) {
        task.service.databaseExecutor.execute(new DeleteSyncedLogsTask(this));
    }

    @Override
    public void onError(HttpStatus status, ApiCode code) {
        task.service.databaseExecutor.execute(new RevertLogSyncTask(this));
    }

}
