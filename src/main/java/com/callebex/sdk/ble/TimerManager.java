package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;

import java.util.HashMap;
import java.util.Timer;

abstract class TimerManager {
    HashMap<Integer, Timer> timers;
    String tag = "SdkBleTimer";

    public TimerManager(String tag) {
        timers = new HashMap<>();
        this.tag = tag;
    }

    /**
     * Starts timer matching with Id, with the given timeout
     *
     * @param timerId   of the timer
     * @param timeOutMs delay milliseconds after which a callback will be called on timeout
     */
    protected synchronized void startTimer(int timerId, int timeOutMs) {
        // Starting an id that is already running is ignored, so its original deadline stays in
        // force.
        if (timers.containsKey(timerId)) {
            OtaLogger.log(Log.WARN, tag, "Timer already started with this ID");
            return;
        }
        OtaLogger.log(Log.VERBOSE, tag, "Start timer with ID#" + timerId);
        // Each id gets its own Timer, and cancelling that Timer ends its thread.
        timers.put(timerId, new Timer());
        timers.get(timerId).schedule(new TimerExpiryTask(this, timerId), timeOutMs);
    }

    /**
     * Stops timer with the given id, and removes it to the timers list
     *
     * @param timerId of the timer
     */
    protected synchronized void stopTimer(int timerId) {
        // Stopping an unknown id only logs a warning, so stopping an already expired timer is
        // harmless.
        if (!timers.containsKey(timerId)) {
            OtaLogger.log(Log.WARN, tag, "Cannot stop timer because ID#" + timerId + " has not been registered");
            return;
        }

        if (timers.get(timerId) != null) {
            OtaLogger.log(Log.VERBOSE, tag, "Stop timer with ID#" + timerId);
            timers.get(timerId).cancel();
            timers.remove(timerId);
        } else {
            OtaLogger.log(Log.WARN, tag, "Cannot stop timer because ID#" + timerId + " is null");
        }
    }

    /**
     * Stops all timers, and empties the timers HashMap
     */
    protected synchronized void stopAllTimers() {
        OtaLogger.log(Log.VERBOSE, tag, "Stop all timers");
        for (Timer timer : this.timers.values()) {
            if (timer != null) {
                timer.cancel();
            }
        }
        // After clearing, any id can be started again.
        this.timers.clear();
    }

    public abstract void onTimeOutReached(int id);
}
