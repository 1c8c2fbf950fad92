/*
 * Receives every Bluetooth event from the BLE layer and routes it through the KeycoreService. An
 * action event's byte is decoded into an operation and a state. Engine start/stop and door
 * lock/unlock go to vehicle-data capture; every other operation is logged and dispatched to
 * listeners. State changes clear the time-set flag after a disconnection, log selected transitions
 * and are always dispatched.
 */
package com.callebex.sdk.service;

import android.util.Log;

import com.callebex.sdk.ble.callback.StateListener;
import com.callebex.sdk.core.convert.CsmConverter;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

import java.util.Arrays;
import java.util.List;

/**
 * Listens to all bluetooth events.
 */
class BleEventListener implements StateListener {

    KeycoreService service;

    BleEventListener(KeycoreService service) {
        this.service = service;
    }

    @Override
    public void onOtherEvent(EventValue value) {

        // The operation and the state are both decoded from the same event byte.
        final OtaOperation operation = CsmConverter.toOtaOperation(value.getEventByte());

        final OtaState state = CsmConverter.toOtaState(value.getEventByte());

        OtaLogger.log(Log.DEBUG, "CalleBexService", "General action event [" + operation + ", " + state + "], registered callback: " + service.mBleEventCallback.size());

        // Exactly these four operations trigger a vehicle-data snapshot, so they skip
        // dispatchBleActionPerformed here.
        List<OtaOperation> snapshotOperations = Arrays.asList(OtaOperation.ENGINE_START, OtaOperation.ENGINE_STOP,
                OtaOperation.LOCK_DOORS, OtaOperation.UNLOCK_DOORS);
        if (snapshotOperations.contains(operation)) {

            service.getVehicleDataOnEvent(value);

        } else {

            service.log("listenBleEvent", "Registered listeners:" + service.mBleEventCallback.size(),
                    KeycoreService.LogSource.CSM, "onActionPerformed", "Op:" + operation + ",St:" + state, true);

            service.dispatchBleActionPerformed(operation, state);
        }
    }

    @Override
    public void onStateChanged(BluetoothState oldState, BluetoothState newState) {

        OtaLogger.log(Log.INFO, "CalleBexService", "General bluetooth state changed event, registered callback: " + service.mBleEventCallback.size());

        // Disconnected so the rtc time could has been changed so check it next time
        if (oldState == BluetoothState.DISCONNECTED) {
            // Clearing isTimeSet makes the guard in RtcTimeConfigListener.onReady let the next
            // clock setup through instead of returning early.
            service.stopKeepServiceAlive();
            service.isTimeSet = false;
        }

        // Only these three transitions are written to the CSM log, while the dispatch below runs
        // for every transition.
        if (oldState == BluetoothState.CONNECTED && newState == BluetoothState.CONNECTING
                || oldState == BluetoothState.DISCONNECTED && newState == BluetoothState.CONNECTED
                || oldState == BluetoothState.DISCONNECTED && newState == BluetoothState.DISCONNECTING) {

            service.log("listenBleEvent", null, KeycoreService.LogSource.CSM,
                    "onBluetoothStateChanged::" + oldState.toString(), null, true);
        }

        service.dispatchBleStateChanged(oldState, newState);
    }

}
