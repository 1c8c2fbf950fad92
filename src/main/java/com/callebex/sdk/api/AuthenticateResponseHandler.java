/*
 * Handles the outcome of authenticate. On a token it stores it as the API token, marks the SDK
 * authenticated and reports success with a null result. On an error it reports the failure along
 * with a retry listener that reruns the same request with the same callback.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.callback.AuthenticateHandler;
import com.callebex.sdk.api.dto.request.SdkSessionRequest;
import com.callebex.sdk.api.dto.response.SdkAuthenticateResponse;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * @see KeycoreApi#authenticate(SdkSessionRequest, ApiCallback)
 */
class AuthenticateResponseHandler extends AuthenticateHandler<SdkCommonResponse<SdkAuthenticateResponse>> {

    final KeycoreApi outer;
    final ApiCallback callback;
    final SdkSessionRequest request;

    /**
     * @see KeycoreApi#authenticate(SdkSessionRequest, ApiCallback)
     */
    AuthenticateResponseHandler(KeycoreApi keycoreApi, ApiCallback callback, SdkSessionRequest request) {

        this.outer = keycoreApi;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void onToken(String token) {

        // The token is saved before success is reported, so it is already in place for signing
        // this instance's later requests.
        outer.getSdkConfig().setTokenApi(token);
        outer.getSdkConfig().setAuthenticated(true);
        outer.notifySuccess(callback, null);
    }

    @Override
    public void onError(HttpStatus status, ApiCode code) {

        outer.notifyError(callback, status, code, new AuthenticateRetryListener(this));
    }
}
