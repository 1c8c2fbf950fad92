package com.callebex.sdk.ble;

/**
 * Delivers the polled value to the polling callback on the main thread
 */
class IntResultDelivery implements Runnable {

    final IntResultCallback callback;
    final int value;

    IntResultDelivery(IntResultCallback callback, int value) {
        this.callback = callback;
        this.value = value;
    }

    /**
     * The polled value is passed together with manager.rssi to onRssiRead on the polling callback.
     */
    @Override
    public void run() {
        callback.task.manager.getRssiPollingCallback().onRssiRead(value, callback.task.manager.rssi);
    }

}
