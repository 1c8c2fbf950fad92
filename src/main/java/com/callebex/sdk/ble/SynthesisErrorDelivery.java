/*
 * Posted to manager.mainHandler by VehicleDataRequest.onSynthesisError. It passes the error to the
 * SynthesisListener that was given to GetVehicleDataTask, so the caller hears of failures on that
 * handler's thread.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Call back for synthesis error
 */
class SynthesisErrorDelivery implements Runnable {

    final VehicleDataRequest request;
    final BleError error;

    SynthesisErrorDelivery(VehicleDataRequest request, BleError error) {
        this.request = request;
        this.error = error;
    }

    @Override
    public void run() {
        request.task.callback.onError(error);
    }

}
