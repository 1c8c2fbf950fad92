/*
 * Reports the outcome of a get-key request. A key goes to the caller through notifySuccess. An
 * error goes through notifyError with a GetKeyRetry. The stored request and callback let that
 * retry resend exactly the same lookup.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkGetKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class GetKeyHandler extends com.callebex.sdk.api.callback.GetKeyHandler<SdkCommonResponse<SdkGetKeyResponse>> {

    final KeycoreApi api;
    final ApiCallback callback;
    final SdkKeyRequest request;

    GetKeyHandler(KeycoreApi api, ApiCallback callback, SdkKeyRequest request) {
        this.api = api;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void onError(HttpStatus httpStatus, ApiCode apiCode) {
        // The retry only runs for ERROR_INVALID_AUTH_TIME_DELAY; notifyError reports every other
        // code to the callback.
        api.notifyError(callback, httpStatus, apiCode, new GetKeyRetry(GetKeyHandler.this));
    }

    @Override
    public void onKey(RestKey restKey) {
        api.notifySuccess(callback, restKey);
    }
}
