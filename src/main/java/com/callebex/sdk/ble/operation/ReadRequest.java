package com.callebex.sdk.ble.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.callebex.sdk.ble.gatt.RssiListener;
import com.callebex.sdk.core.tool.OtaLogger;

/**
 * Reads the remote RSSI; the value arrives later through onRssiRead.
 */
public class ReadRequest extends GattOperation {
    /**
     * The listener that will be notified upon
     * the reception of the signal.
     */
    private final RssiListener listener;

    /**
     * Instantiates a new RSSI read operation.
     *
     * @param device   the device
     * @param listener the listener that will be notified upon reception
     */
    public ReadRequest(BluetoothDevice device, RssiListener listener) {
        super(device);

        this.listener = listener;
    }

    @Override
    public void performOperation(BluetoothGatt gatt) {
        OtaLogger.log(Log.DEBUG, "GattReadRemoteRssiOperation", "Reading RSSI");
        // gatt must be non-null; there is no guard here.
        gatt.readRemoteRssi();
    }

    /**
     * Notify the listener that the RSSI has been read
     *
     * @param rssi the RSSI value
     */
    public void onRssiRead(int rssi) {
        // A null listener is allowed and the reading is simply dropped.
        if (listener == null) {
            return;
        }
        listener.onRssi(rssi);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
