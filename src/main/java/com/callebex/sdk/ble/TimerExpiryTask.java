package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;

import java.util.TimerTask;

/**
 * This class is a timer task that call the timer callback method with the correct id
 * once timeout is reached
 */
class TimerExpiryTask extends TimerTask {
    final TimerManager timer;
    final int id;

    TimerExpiryTask(TimerManager timer, int id) {
        this.timer = timer;
        this.id = id;
    }

    @Override
    public void run() {
        // Calls the timer callback
        OtaLogger.log(Log.WARN, timer.tag, "Timeout reached for ID#" + id);
        // The callback runs before the entry is removed, so restarting the same id from inside
        // onTimeOutReached is ignored.
        timer.onTimeOutReached(id);
        // Removes the timer from list
        synchronized (timer) {
            timer.timers.remove(id);
        }
    }
}
