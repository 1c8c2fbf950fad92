/*
 * Reports the outcome of a key listing. The list of keys goes to the caller through notifySuccess.
 * Errors go through notifyError with a GetKeysRetry. There is no request body to keep, so the
 * handler holds only the api and callback.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkGetKeysResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

import java.util.List;

class GetKeysHandler extends com.callebex.sdk.api.callback.GetKeysHandler<SdkCommonResponse<SdkGetKeysResponse>> {

    final KeycoreApi api;
    final ApiCallback callback;

    GetKeysHandler(KeycoreApi api, ApiCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onError(HttpStatus httpStatus, ApiCode apiCode) {
        api.notifyError(callback, httpStatus, apiCode, new GetKeysRetry(GetKeysHandler.this));
    }

    @Override
    public void onKeys(List<RestKey> restKeys) {
        // The list is handed on as received, and it is posted to the main thread by notifySuccess.
        api.notifySuccess(callback, restKeys);
    }
}
