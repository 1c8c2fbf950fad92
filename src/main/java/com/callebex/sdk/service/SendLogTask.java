/*
 * Writes one log entry to the database, then uploads every pending log in one request. The batch
 * is marked SYNC_IN_PROGRESS before sending. SendLogCallback later deletes synchronized logs or
 * sets the batch back to NEW.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.dto.request.SdkLogRequest;
import com.callebex.sdk.core.convert.DtoMapper;
import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.service.object.SyncState;

import java.util.List;

/**
 * Store a new log, then send collected logs to the server
 */
class SendLogTask implements Runnable {
    final KeycoreService service;
    private KeycoreService.LogSource category;
    private String methodName;
    private String message;
    private String detail;
    private String reference;
    private boolean flag;

    SendLogTask(KeycoreService service, String methodName, KeycoreService.LogSource category, String message,
            String detail, String reference, boolean flag) {
        this.service = service;
        this.methodName = methodName;
        this.category = category;
        this.message = message;
        this.detail = detail;
        this.reference = reference;
        this.flag = flag;
    }

    @Override
    public void run() {
        // Every exception is swallowed. If one comes after the state change, the batch stays
        // SYNC_IN_PROGRESS until something like ResetPendingLogsTask sets it back.
        try {

            // The entry carries the used key's OtaId, or null when no key is in use.
            service.logActionService.createNewLog(methodName, service.mUsedKey == null ? null : service.mUsedKey.getOtaId(),
                    category.name(), message, detail, reference, flag);

            List<LogAction> actions = service.logActionService.getPendingLog();

            if (actions != null && !actions.isEmpty()) {

                SdkLogRequest requests = new SdkLogRequest();
                requests.setActions(DtoMapper.toRestLogActionList(actions));

                // The state changes before reportLog, so the batch is already marked when the
                // callback arrives, however fast.
                service.logActionService.changeLogSyncState(actions, SyncState.SYNC_IN_PROGRESS);
                service.mApi.reportLog(requests, new SendLogCallback(this, actions));

            }

        } catch (Exception ignored) {
        }
    }

}
