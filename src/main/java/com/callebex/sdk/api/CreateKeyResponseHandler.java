/*
 * Turns the create-key response into caller callbacks. A returned RestKey becomes the success
 * result. An error is reported together with a CreateKeyRetryListener that resubmits the same
 * request.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.callback.CreateKeyHandler;
import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkCreateKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * @see KeycoreApi#createKey(SdkKeyRequest, ApiCallback)
 */
class CreateKeyResponseHandler extends CreateKeyHandler<SdkCommonResponse<SdkCreateKeyResponse>> {

    final KeycoreApi outer;
    final ApiCallback callback;
    final SdkKeyRequest request;

    /**
     * @see KeycoreApi#createKey(SdkKeyRequest, ApiCallback)
     */
    CreateKeyResponseHandler(KeycoreApi outer, ApiCallback callback, SdkKeyRequest request) {
        this.outer = outer;
        this.callback = callback;
        this.request = request;
    }


    @Override
    public void onError(HttpStatus status, ApiCode errorCode) {
        // A new retry listener is made for each error. It holds this handler, so a retry reuses
        // the original request and callback.
        outer.notifyError(callback, status, errorCode, new CreateKeyRetryListener(this));
    }

    @Override
    public void onKey(RestKey key) {
        // Return the key.
        outer.notifySuccess(callback, key);
    }
}
