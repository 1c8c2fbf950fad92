/*
 * Passes the outcome of the get-tokens call to the caller. A RestKey given to onKey is reported as
 * a success result, and errors are reported without a retry hook.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.callback.GetTokensHandler;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkGetTokensResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * @see KeycoreApi#getKeys(ApiCallback)
 */
class GetTokensResponseHandler extends GetTokensHandler<SdkCommonResponse<SdkGetTokensResponse>> {

    final KeycoreApi outer;
    final ApiCallback callback;

    /**
     * @see KeycoreApi#getKeys(ApiCallback)
     */
    GetTokensResponseHandler(KeycoreApi outer, ApiCallback callback) {
        this.outer = outer;
        this.callback = callback;
    }


    @Override
    public void onKey(RestKey key) {
        // Return the key.
        outer.notifySuccess(callback, key);
    }

    @Override
    public void onError(HttpStatus status, ApiCode errorCode) {
        // Unlike the create-key and RTC handlers, this passes null for retry, so a failed fetch
        // cannot be retried through the callback.
        outer.notifyError(callback, status, errorCode, null);
    }

}
