/*
 * Adapts a low-level ConnectListener to the caller's BleScanCallback. Its onConnected signal is
 * reported as onDeviceFound, and its error is forwarded unchanged. A null callback turns both
 * calls into no-ops.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.ConnectListener;
import com.callebex.sdk.service.ble.callback.BleScanCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class ScanCallbackAdapter implements ConnectListener {
    final KeycoreService service;
    final BleScanCallback scanCallback;

    ScanCallbackAdapter(KeycoreService service, BleScanCallback scanCallback) {
        this.service = service;
        this.scanCallback = scanCallback;
    }

    @Override
    public void onConnected() {
        if (scanCallback != null) {
            scanCallback.onDeviceFound();
        }
    }

    @Override
    public void onError(BleError error) {
        if (scanCallback != null) {
            scanCallback.onBleError(error);
        }
    }
}
