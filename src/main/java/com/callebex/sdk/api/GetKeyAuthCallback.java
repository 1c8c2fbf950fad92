/*
 * Resumes a get-key call once the server time sync finishes. If the sync failed, it reports the
 * sync's HTTP status and API code to the caller. If it succeeded, it calls getKey again with the
 * same request and callback, which repeats the network and offset checks.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class GetKeyAuthCallback implements KeycoreApi.ResultCallback {

    final KeycoreApi api;
    final ApiCallback callback;
    final SdkKeyRequest request;

    GetKeyAuthCallback(KeycoreApi api, ApiCallback callback, SdkKeyRequest sdkKeyRequest) {
        this.api = api;
        this.callback = callback;
        request = sdkKeyRequest;
    }

    @Override
    public void onResult(boolean result, HttpStatus httpStatus, ApiCode apiCode) {
        if (!result) {
            // The retry is null, so a failed sync is reported and not retried.
            api.notifyError(callback, httpStatus, apiCode, null);
        } else {
            api.getKey(request, callback);
        }
    }
}
