package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.ble.callback.StateListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

class DroppedActionListener implements StateListener {
    final BleManager manager;

    DroppedActionListener(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onOtherEvent(EventValue event) {
        // A null event is dropped without any log line; a non-null one is logged through its
        // toString.
        if (event != null) {
            OtaLogger.log(Log.DEBUG, "BleManager", "Listener::onActionPerformed dropped event [" + event.toString() + "]");
        }
    }

    @Override
    public void onStateChanged(BluetoothState newState, BluetoothState previousState) {
        OtaLogger.log(Log.DEBUG, "BleManager", "Listener::onBluetoothStateChanged dropped event Now: " + newState + ", previous: " + previousState);
    }
}
