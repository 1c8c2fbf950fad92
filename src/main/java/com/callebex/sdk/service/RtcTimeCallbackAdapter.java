/*
 * First step of setting the secured RTC time. An API call yields an encrypted time string. That
 * string is handed to the service's BLE manager along with an RtcTimeBleCallback, which reports
 * the result of the write.
 */
package com.callebex.sdk.service;

import android.util.Log;

import com.callebex.sdk.api.ApiCallback;
import com.callebex.sdk.ble.callback.RtcTimeListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.ble.enumerator.BleError;

class RtcTimeCallbackAdapter implements ApiCallback<String> {

    final KeycoreService service;
    final RtcTimeListener callback;

    RtcTimeCallbackAdapter(KeycoreService service, RtcTimeListener callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String encryptedTime) {
        // With no BLE manager, the time is dropped and the listener is not called.
        if (service.mBleManager != null) {
            service.mBleManager.setSecuredRtcTime(encryptedTime, new RtcTimeBleCallback(this));
        }
    }

    @Override
    public void onError(HttpStatus apiStatusCode, ApiCode errorCode) {
        // The listener gets BleError.NO_TIME_SET even for this server-side failure; the HTTP
        // status and API code appear only in the log.
        OtaLogger.log(Log.ERROR, "CalleBexService", "setSecuredRtcTime() Api Error: " + errorCode + ", HTTP Status: " + apiStatusCode);
        if (callback != null) {
            callback.onError(BleError.NO_TIME_SET);
        }
    }
}
