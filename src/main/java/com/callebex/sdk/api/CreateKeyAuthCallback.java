/*
 * Runs after the authentication step that comes before key creation. A failure is reported to the
 * caller, and a success calls createKey again with the stored request and callback.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * @see KeycoreApi#createKey(SdkKeyRequest, ApiCallback)
 */
class CreateKeyAuthCallback implements KeycoreApi.ResultCallback {

    final KeycoreApi outer;
    final ApiCallback callback;
    final SdkKeyRequest request;

    /**
     * @see KeycoreApi#createKey(SdkKeyRequest, ApiCallback)
     */
    CreateKeyAuthCallback(KeycoreApi keycoreApi, ApiCallback callback, SdkKeyRequest request) {
        this.outer = keycoreApi;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void onResult(boolean success, HttpStatus httpStatus, ApiCode errorCode) {

        if (!success) {
            // Passing null as the retry callback gives the caller no retry hook for this failure.
            outer.notifyError(callback, httpStatus, errorCode, null);

        } else {

            // Continue to create the key.
            outer.createKey(request, callback);
        }

    }
}
