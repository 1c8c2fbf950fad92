/*
 * Handles the answers to a module-clock check. A received RTC time is logged and handed to the
 * service's setSecuredRtcTime together with this listener. A ready signal marks the service clock
 * as set and replays the waiting action once. An error is logged and passed to the optional error
 * callback.
 */
package com.callebex.sdk.service;

import android.util.Log;

import com.callebex.sdk.ble.callback.RtcTimeListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.service.ble.callback.BleErrorCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Listener to get rtc time result
 */
class RtcTimeConfigListener implements RtcTimeListener {

    KeycoreService service;
    /**
     * Prefix of the logged method name, giving "<reference>::configureCsmTime".
     */
    String reference;
    /**
     * Action held back until the clock is set; onReady calls its retry.
     */
    KeycoreService.RetryableAction configuredCallback;
    BleErrorCallback errorCallback;

    RtcTimeConfigListener(KeycoreService service, String ref, KeycoreService.RetryableAction action,
                          BleErrorCallback errorCallback) {
        this.service = service;
        reference = ref;
        configuredCallback = action;
        this.errorCallback = errorCallback;
    }

    @Override
    public void onRtcTime(RtcTime time) {

        OtaLogger.log(Log.DEBUG, "CalleBexService", "Rtc time revoked, Flag: " + time.getAction().toString() + ", random: " + time.getRandom() + ", time ok ? " + time.isTimeSet());

        service.setSecuredRtcTime(time, this);
    }

    @Override
    public void onReady() {

        // Ready is told both by the time write and by the module's answer: the first one counts.
        if (service.isTimeSet) return;
        OtaLogger.log(Log.INFO, "CalleBexService", "rtc time configured");

        service.log(reference + "::configureCsmTime", null, KeycoreService.LogSource.INTERNAL,
                "onRtcConfigured", "RTC has been configured next will be blocked", true);

        // Set before retry, so isTimeSet is already true while the action is replayed and any
        // later onReady stops at the guard above.
        service.isTimeSet = true;
        if (configuredCallback != null) {
            configuredCallback.retry();
        }
    }

    @Override
    public void onError(BleError error) {

        // The failure is logged with flag false, while the success log in onReady uses true.
        service.log(reference + "::configureCsmTime", null, KeycoreService.LogSource.INTERNAL,
                "onSdkBleError::" + error, null, false);

        OtaLogger.log(Log.INFO, "CalleBexService", "Error during ask time validity ! " + error);
        if (errorCallback != null) {
            errorCallback.onBleError(error);
        }
    }

}
