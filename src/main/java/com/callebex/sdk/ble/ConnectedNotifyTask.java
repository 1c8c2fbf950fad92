package com.callebex.sdk.ble;

/**
 * Task that notifies connection listener when device is being connected
 */
class ConnectedNotifyTask implements Runnable {
    final BleManager manager;

    ConnectedNotifyTask(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Passes the device id; the device listener is cleared after this single notification.
        manager.getConnectListener().onProgress(manager.deviceId);
        manager.deviceListener = null;
    }

}
