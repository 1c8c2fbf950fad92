/*
 * Reports the outcome of the RTC time request. The server time string goes to the caller as the
 * success result. An error goes out with a retry listener that repeats the request with the same
 * time, token and callback.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.callback.RtcTimeHandler;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkRtcTimeResponse;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/** @see KeycoreApi#getRtcTime(Long, String, ApiCallback) 
 *
 */
class RtcTimeResponseHandler extends RtcTimeHandler<SdkCommonResponse<SdkRtcTimeResponse>> {

    final KeycoreApi outer;
    final ApiCallback callback;
    final Long time;
    final String token;

    /** @see KeycoreApi#getRtcTime(Long, String, ApiCallback) 
     *
     */
    RtcTimeResponseHandler(KeycoreApi keycoreApi, boolean validCallback, ApiCallback callback, Long time, String token) {

        // The validCallback flag goes straight to the RtcTimeHandler base class; this class does
        // not read it.
        super(validCallback);

        this.outer = keycoreApi;
        this.callback = callback;
        this.time = time;
        this.token = token;
    }

    @Override
    public void onTime(String serverTime) {
        outer.notifySuccess(callback, serverTime);
    }

    @Override
    public void onError(HttpStatus status, ApiCode code) {

        outer.notifyError(callback, status, code, new RtcRetryListener(this));
    }
}
