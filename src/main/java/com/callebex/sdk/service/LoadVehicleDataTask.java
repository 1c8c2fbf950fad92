/*
 * Reads the stored vehicle-data history for one key through the service, then posts the list to
 * the main thread for the loader.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.core.callback.DataLoader;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaVehicleData;

import java.util.List;

/**
 * Load vehicle data history locally
 */
class LoadVehicleDataTask implements Runnable {
    final KeycoreService service;
    private final OtaKey otaKey;
    final DataLoader loader;

    LoadVehicleDataTask(KeycoreService service, OtaKey key, DataLoader loader) {
        this.service = service;
        this.otaKey = key;
        this.loader = loader;
    }

    @Override
    public void run() {
        List<OtaVehicleData> result = service.getVehicleDataHistory(otaKey);
        // With a null loader the history is still read, but the result is dropped without
        // notification.
        if (loader != null) {
            service.mainThread.post(new VehicleDataNotifyTask(this, result));
        }
    }
}
