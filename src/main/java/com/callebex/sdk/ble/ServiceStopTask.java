/*
 * Tells the manager's GATT listener that the link is disconnected, then clears that listener on
 * the manager.
 */
package com.callebex.sdk.ble;

/**
 * Notifies the service is stopped
 */
class ServiceStopTask implements Runnable {
    final BleManager manager;

    ServiceStopTask(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.getGattListener().onDisconnected();
        manager.gattListener = null;
    }
}
