/*
 * Relays the end of a BLE connection to the caller. A disconnect is logged as a success and stops
 * the service keep-alive that a connection may have started. The disconnect is then forwarded to
 * the callback. A disconnect error is logged as a failure and forwarded.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.DisconnectListener;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

class DisconnectCallbackAdapter implements DisconnectListener {
    final KeycoreService service;
    final BleDisconnectionCallback disconnectCallback;

    DisconnectCallbackAdapter(KeycoreService service, BleDisconnectionCallback disconnectCallback) {
        this.service = service;
        this.disconnectCallback = disconnectCallback;
    }

    @Override
    public void onDisconnected() {
        service.log("disconnect", null, KeycoreService.LogSource.EXTERNAL, "onDisconnected", null, true);
        service.stopKeepServiceAlive();
        if (disconnectCallback != null) {
            disconnectCallback.onDisconnected();
        }
    }

    @Override
    public void onError(BleError error) {
        // The keep-alive is not stopped on this path, so it keeps running after a failed
        // disconnect.
        service.log("disconnect", null, KeycoreService.LogSource.EXTERNAL, "onSdkBleError::" + error, null, false);
        if (disconnectCallback != null) {
            disconnectCallback.onBleError(error);
        }
    }
}
