/*
 * Resumes an update-key call after a server time sync. A failure is reported with the sync's
 * status and code and no retry. A success calls updateKey again with the same request and
 * callback.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class UpdateKeyAuthCallback implements KeycoreApi.ResultCallback {

    final KeycoreApi api;
    final ApiCallback callback;
    final SdkKeyRequest request;

    UpdateKeyAuthCallback(KeycoreApi api, ApiCallback callback, SdkKeyRequest sdkKeyRequest) {
        this.api = api;
        this.callback = callback;
        request = sdkKeyRequest;
    }

    @Override
    public void onResult(boolean result, HttpStatus httpStatus, ApiCode apiCode) {
        if (!result) {
            // The retry is null, so a failed sync always goes to reporting.
            api.notifyError(callback, httpStatus, apiCode, null);
        } else {
            api.updateKey(request, callback);
        }
    }
}
