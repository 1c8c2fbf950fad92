/*
 * Runnable posted to the main looper by SynthesisCallback.onTimeOutReached; it reports
 * TIME_OUT_VEHICLE_DATA whichever synthesis, GPS or second-part timer expired.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Handles Synthesis's timeout task
 */
class SynthesisTimeoutTask implements Runnable {
    final SynthesisCallback callback;

    SynthesisTimeoutTask(SynthesisCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onSynthesisError(BleError.TIME_OUT_VEHICLE_DATA);
    }

}
