/*
 * Continues an enable-key request after its authentication step. A failed step is reported to the
 * caller without a retry hook; a successful one calls enableKey again with the stored request and
 * callback.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * @see KeycoreApi#enableKey(SdkKeyRequest, ApiCallback)
 */
class EnableKeyAuthCallback implements KeycoreApi.ResultCallback {

    final KeycoreApi outer;
    final ApiCallback callback;
    final SdkKeyRequest request;

    /**
     * @see KeycoreApi#enableKey(SdkKeyRequest, ApiCallback)
     */
    EnableKeyAuthCallback(KeycoreApi keycoreApi, ApiCallback callback, SdkKeyRequest request) {

        this.outer = keycoreApi;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void onResult(boolean success, HttpStatus httpStatus, ApiCode errorCode) {

        if (!success) {
            // The null retry argument means this error offers no retry through the callback.
            outer.notifyError(callback, httpStatus, errorCode, null);
        }
        else {
            outer.enableKey(request, callback);
        }
    }
}
