/*
 * Reports CONNECTION_ERROR for the manager's current device id to the connect listener, then
 * clears the manager's device listener.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.service.ble.enumerator.BleError;

class ConnectionErrorNotifyTask implements Runnable {
    final BleManager manager;

    ConnectionErrorNotifyTask(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.getConnectListener().onFailed(manager.deviceId, BleError.CONNECTION_ERROR);
        manager.deviceListener = null;
    }

}
