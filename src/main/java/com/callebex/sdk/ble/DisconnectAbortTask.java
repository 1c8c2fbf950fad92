/*
 * Runnable that DisconnectTask posts when an operation was pending. It reports OPERATION_ABORTED
 * to the operation handler with flag false, then clears pendingOperation.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.service.ble.enumerator.BleError;

class DisconnectAbortTask implements Runnable {
    final DisconnectTask task;

    DisconnectAbortTask(DisconnectTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.manager.getOperationHandler().onActionError(BleError.OPERATION_ABORTED, false);
        task.manager.pendingOperation = null;
    }
}
