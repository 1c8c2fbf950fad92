/*
 * Reports the outcome of an enable-key request to the caller's ApiCallback. A key goes through
 * KeycoreApi.notifySuccess. An error goes through notifyError, together with a retry object. The
 * api, callback and request fields are kept so that the retry can resend the same request.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkEnableKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class EnableKeyHandler extends com.callebex.sdk.api.callback.EnableKeyHandler<SdkCommonResponse<SdkEnableKeyResponse>> {

    final KeycoreApi api;
    final ApiCallback callback;
    final SdkKeyRequest request;

    EnableKeyHandler(KeycoreApi api, ApiCallback callback, SdkKeyRequest request) {
        this.api = api;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void onError(HttpStatus httpStatus, ApiCode apiCode) {
        // notifyError runs the EnableKeyRetry only when the API code is
        // ERROR_INVALID_AUTH_TIME_DELAY; any other error reaches the callback.
        api.notifyError(callback, httpStatus, apiCode, new EnableKeyRetry(EnableKeyHandler.this));
    }

    @Override
    public void onKey(RestKey restKey) {
        api.notifySuccess(callback, restKey);
    }
}
