/*
 * Runs on the main thread and gives the history read by LoadVehicleDataTask to that task's loader.
 */
package com.callebex.sdk.service;

import java.util.List;

/**
 * After loading the data, notify
 */
class VehicleDataNotifyTask implements Runnable {
    final LoadVehicleDataTask parent;
    final List vehicleData;

    VehicleDataNotifyTask(LoadVehicleDataTask parent, List vehicleData) {
        this.parent = parent;
        this.vehicleData = vehicleData;
    }

    @Override
    public void run() {
        parent.loader.onDataLoaded(vehicleData);
    }
}
