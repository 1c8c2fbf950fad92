/*
 * Turns an expired BleActionCallback timer into a result on the main thread, where
 * BleActionCallback.onTimeOutReached posts it.
 */
package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Handles time out cases
 */
class ActionTimeoutTask implements Runnable {
    final BleActionCallback callback;
    final int timerId;

    ActionTimeoutTask(BleActionCallback callback, int id) {
        this.callback = callback;
        this.timerId = id;
    }

    @Override
    public void run() {
        // Id 0, the action timer, reports TIME_OUT_ACTION; id 1, the 2-second lock/unlock
        // confirmation timer, reports the action as not performed; any other id is only logged.
        switch (timerId) {
            case 0:
                OtaLogger.log(Log.ERROR, "Action", "Time out for action");
                callback.onActionError(BleError.TIME_OUT_ACTION, false);
                break;
            case 1:
                OtaLogger.log(Log.ERROR, "Action", "Time out for confirmation");
                callback.onActionPerformed(false, false);
                break;
            default:
                OtaLogger.log(Log.ERROR, "Action", "onTimeOutReached ID#" + timerId);
        }
    }
}
