/*
 * Turns the server time response into the shared offset and tells the waiting ResultCallback
 * whether the sync worked. The offset is written before the callback runs, so a request called
 * again from that callback sees the new value.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

import java.util.Calendar;

class SyncTimeHandler extends com.callebex.sdk.api.callback.LongResponseHandler {

    final KeycoreApi api;
    final KeycoreApi.ResultCallback callback;

    SyncTimeHandler(KeycoreApi api, KeycoreApi.ResultCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onResult(Long result) {
        // Server time minus device time in ms. For example, server 1000500 and device 1000000 give
        // 500.
        AbstractApi.timeOffset = result - Calendar.getInstance().getTimeInMillis();
        // A success carries no HTTP status or API code.
        callback.onResult(true, null, null);
    }

    @Override
    public void onError(HttpStatus httpStatus, ApiCode apiCode) {
        // A failure leaves timeOffset as it was and passes the HTTP status and API code on to the
        // callback.
        callback.onResult(false, httpStatus, apiCode);
    }
}
