/*
 * Takes the version read started by ConnectCallbackAdapter, stores both values on the shared
 * service and then tells the connection callback that the link is ready.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.ble.callback.LocationListener;
import com.callebex.sdk.service.ble.enumerator.BleError;

class ConnectionVersionListener implements LocationListener {
    final ConnectCallbackAdapter connectAdapter;

    ConnectionVersionListener(ConnectCallbackAdapter connectAdapter) {
        this.connectAdapter = connectAdapter;
    }

    @Override
    public void onLocationUpdate(Float csmVersion, Float bleVersion) {
        connectAdapter.service.csmVersion = csmVersion;
        connectAdapter.service.bleVersion = bleVersion;
        if (connectAdapter.connectCallback != null) {
            connectAdapter.connectCallback.onConnected();
        }
    }

    @Override
    public void onError(BleError error) {
        // A failed read still reports onConnected, with the versions left null. The CSM version
        // check in UnlockDoorsEngineAdapter then sees null and reports the unlock directly.
        if (connectAdapter.connectCallback != null) {
            connectAdapter.connectCallback.onConnected();
        }
    }
}
