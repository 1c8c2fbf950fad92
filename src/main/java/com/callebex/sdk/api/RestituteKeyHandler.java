/*
 * Reports the outcome of a restitute-key request. The request goes to key/restitute, so the
 * response type is SdkEndKeyResponse. A returned key goes to the caller through notifySuccess.
 * Errors go through notifyError with a RestituteKeyRetry that resends the stored request.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkEndKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class RestituteKeyHandler extends com.callebex.sdk.api.callback.EndKeyHandler<SdkCommonResponse<SdkEndKeyResponse>> {

    final KeycoreApi api;
    final ApiCallback callback;
    final SdkKeyRequest request;

    RestituteKeyHandler(KeycoreApi api, ApiCallback callback, SdkKeyRequest request) {
        this.api = api;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void onError(HttpStatus httpStatus, ApiCode apiCode) {
        // The retry only runs for ERROR_INVALID_AUTH_TIME_DELAY; any other code is reported.
        api.notifyError(callback, httpStatus, apiCode, new RestituteKeyRetry(RestituteKeyHandler.this));
    }

    @Override
    public void onKey(RestKey restKey) {
        api.notifySuccess(callback, restKey);
    }
}
