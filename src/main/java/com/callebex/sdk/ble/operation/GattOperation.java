package com.callebex.sdk.ble.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.callebex.sdk.ble.gatt.OperationBatch;

import java.util.UUID;

/**
 * Base class for one queued GATT step tied to a device; subclasses start the request in
 * performOperation and report results through their own callbacks.
 */
public abstract class GattOperation {
    /* The callback batch */
    private OperationBatch callback;
    /* The device for which the operation is meant */
    private BluetoothDevice device;

    /**
     * Constructor
     *
     * @param device the device for which the operation is meant
     */
    public GattOperation(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Get the device linked to this operation
     *
     * @return the device
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Set the callback for the operation.
     *
     * @param callback the callback to use
     */
    public void setCallback(OperationBatch callback) {
        this.callback = callback;
    }

    /**
     * Execute the actual operation.
     *
     * @param gatt the BluetoothGatt object to execute the operation on
     */
    public abstract void performOperation(BluetoothGatt gatt);

    /**
     * Get the timeout for the operation.
     *
     * @return the timeout
     */
    public int getTimeout() {
        // Timeout in milliseconds, 10000 = 10 s, the same for every operation unless overridden.
        return 10000;
    }

    /**
     * Check if all conditions for the operation are met.
     *
     * @return true if we can execute, else false
     */
    public abstract boolean isEnabled();

    /**
     * Returns the string representation of a UUID.
     *
     * @param id the id to convert
     * @return the UUID string
     */
    protected String uuidToString(UUID id) {
        // Null UUIDs are logged as "NULL" instead of throwing from toString.
        if (id == null) {
            return "NULL";
        }

        return id.toString();
    }
}
