/*
 * Bridges GPS position notifications from the GATT data listener to the manager's current key
 * operation, forwarding each payload unchanged.
 */
package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.ble.gatt.DataListener;
import com.callebex.sdk.core.tool.OtaLogger;

/**
 * Callback to treat GSP position received
 */
class GpsPositionCallback implements DataListener {

    /**
     * The key operation is looked up through the task on every notification, not captured once.
     */
    final GetVehicleDataTask task;

    GpsPositionCallback(GetVehicleDataTask task) {
        this.task = task;
    }

    /**
     * The raw bytes are handed to the current key operation and are not parsed here. This needs
     * manager.keyOperation to be non-null.
     */
    @Override
    public void onData(byte[] data) {
        OtaLogger.log(Log.DEBUG, "BleManager", "GSP Position received");
        task.manager.getKeyOperation().onGpsPosition(data);
    }

}
