package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.ble.callback.ConnectionListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.ble.enumerator.BleError;

class DroppedConnectionListener implements ConnectionListener {
    final BleManager manager;

    DroppedConnectionListener(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onProgress(int rssi) {
        // The int argument is not included in this log line.
        OtaLogger.log(Log.DEBUG, "BleManager", "ConnectionCallback::onConnected dropped event");
    }

    @Override
    public void onFailed(int rssi, BleError error) {
        OtaLogger.log(Log.ERROR, "BleManager", "ConnectionCallback::onConnectionError dropped event: " + error + ", rssi:" + rssi);
    }
}
