/*
 * Runnable that DisconnectTask posts when disconnecting during CONNECTING. It reports
 * OPERATION_ABORTED with the device id to the connect listener, then clears deviceListener.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.service.ble.enumerator.BleError;

class ConnectingAbortTask implements Runnable {
    final DisconnectTask task;

    ConnectingAbortTask(DisconnectTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.manager.getConnectListener().onFailed(task.manager.deviceId, BleError.OPERATION_ABORTED);
        task.manager.deviceListener = null;
    }
}
