/*
 * Posted to manager.mainHandler by VehicleDataRequest.onVehicleSynthesis. It hands the finished
 * synthesis to the SynthesisListener that was passed to GetVehicleDataTask, on that handler's
 * thread.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.database.VehicleSynthesis;

/**
 * Delivery vehicle data task to other thread
 */
class VehicleDataDelivery implements Runnable {

    final VehicleDataRequest request;
    final VehicleSynthesis synthesis;

    VehicleDataDelivery(VehicleDataRequest request, VehicleSynthesis synthesis) {
        this.request = request;
        this.synthesis = synthesis;
    }

    @Override
    public void run() {
        request.task.callback.onSynthesis(synthesis);
    }

}
