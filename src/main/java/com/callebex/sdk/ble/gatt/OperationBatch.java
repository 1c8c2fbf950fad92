/*
 * Collects operations in order so that GattManager.enqueueAll can queue them one by one; adding an
 * operation also registers the batch as its callback.
 */
package com.callebex.sdk.ble.gatt;

import java.util.ArrayList;

import com.callebex.sdk.ble.operation.GattOperation;

public class OperationBatch {
    final ArrayList<GattOperation> operations;

    public OperationBatch() {
        this.operations = new ArrayList<>();
    }

    public void addOperation(GattOperation operation) {
        this.operations.add(operation);
        operation.setCallback(this);
    }

    public ArrayList<GattOperation> getOperations() {
        return this.operations;
    }
}
