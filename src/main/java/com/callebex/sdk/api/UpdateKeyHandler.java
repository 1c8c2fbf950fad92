/*
 * Reports the outcome of an update-key request. An updated key goes to the caller through
 * notifySuccess. Errors go through notifyError with an UpdateKeyRetry. The stored request lets
 * that retry send the same update again.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkUpdateKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class UpdateKeyHandler extends com.callebex.sdk.api.callback.UpdateKeyHandler<SdkCommonResponse<SdkUpdateKeyResponse>> {

    final KeycoreApi api;
    final ApiCallback callback;
    final SdkKeyRequest request;

    UpdateKeyHandler(KeycoreApi api, ApiCallback callback, SdkKeyRequest request) {
        this.api = api;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void onKey(RestKey restKey) {
        api.notifySuccess(callback, restKey);
    }

    @Override
    public void onError(HttpStatus httpStatus, ApiCode apiCode) {
        // The retry only runs for ERROR_INVALID_AUTH_TIME_DELAY; any other code reaches the
        // callback.
        api.notifyError(callback, httpStatus, apiCode, new UpdateKeyRetry(UpdateKeyHandler.this));
    }
}
