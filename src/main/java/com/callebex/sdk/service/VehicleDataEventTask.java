/*
 * Runs on the main thread once WaitBleIdleTask saw the BLE manager idle, and reads vehicle data
 * for the handler's stored event.
 */
package com.callebex.sdk.service;

/**
 * Extract vehicle data once BLE connection idle
 */
class VehicleDataEventTask implements Runnable {
    final WaitBleIdleTask parent;

    VehicleDataEventTask(WaitBleIdleTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.context.service.getVehicleDataOnEvent(parent.context.eventValue);
    }
}
