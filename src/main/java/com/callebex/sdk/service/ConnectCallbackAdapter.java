/*
 * Bridges a BLE connection attempt to the caller's BleConnectionCallback. On progress it clears
 * the versions cached on the service, logs, and starts the keep-alive if a notification was asked
 * for. It then has the BLE manager read software versions through a ConnectionVersionListener, and
 * that listener reports onConnected. On failure it logs the error and forwards it.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.ConnectionListener;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class ConnectCallbackAdapter implements ConnectionListener {
    final KeycoreService service;
    final boolean showNotification;
    final BleConnectionCallback connectCallback;

    ConnectCallbackAdapter(KeycoreService service, boolean showNotification, BleConnectionCallback connectCallback) {
        this.service = service;
        this.showNotification = showNotification;
        this.connectCallback = connectCallback;
    }

    @Override
    public void onProgress(int rssi) {
        // Both versions are reset so that values from an earlier connection stay null if this
        // connection's version read fails.
        service.csmVersion = null;
        service.bleVersion = null;
        service.log("connect", "showNotification::" + showNotification, KeycoreService.LogSource.EXTERNAL, "onConnected", "RSSI:" + rssi, true);
        if (showNotification) {
            service.startKeepServiceAlive();
        }

        // Versions are read before the caller is told the connection is ready
        service.getBleManager().readSoftwareVersions(new ConnectionVersionListener(this));
    }

    @Override
    public void onFailed(int rssi, BleError error) {
        service.log("connect", "showNotification::" + showNotification, KeycoreService.LogSource.EXTERNAL, "onConnectionError::" + error, "RSSI:" + rssi, false);
        if (connectCallback != null) {
            connectCallback.onBleError(error);
        }
    }
}
