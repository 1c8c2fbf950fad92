/*
 * Completes one RSSI poll. Setting manager.idle back to true lets the next SynthesisRequestTask
 * run enqueue a read, and the value is posted to the main handler.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.ble.gatt.RssiListener;

/**
 * Internal callback
 */
class IntResultCallback implements RssiListener {

    final SynthesisRequestTask task;

    IntResultCallback(SynthesisRequestTask task) {
        this.task = task;
    }

    @Override
    public void onRssi(int rssi) {
        task.manager.idle = true;
        task.manager.mainHandler.post(new IntResultDelivery(this, rssi));
    }

}
