/*
 * Forwards RSSI results from the BLE layer to an optional BleReadRssiCallback. A reading passes on
 * RSSI and TX power, and a failure passes on the BLE error. Both are dropped when no callback was
 * given.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.ble.callback.BleReadRssiCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Listener for RSSI read event
 */
class RssiReadListener implements com.callebex.sdk.ble.callback.RssiListener {

    KeycoreService service;

    BleReadRssiCallback rssiCallback;

    RssiReadListener(KeycoreService service, BleReadRssiCallback callback) {
        this.service = service;
        this.rssiCallback = callback;
    }

    @Override
    public void onRssiRead(int rssi, int txPower) {
        if (rssiCallback != null) {
            rssiCallback.onRssiRead(rssi, txPower);
        }
    }

    @Override
    public void onError(BleError error) {
        if (rssiCallback != null) {
            rssiCallback.onBleError(error);
        }
    }
}
