/*
 * Passes the result of a session-opening API call on to an AuthenticateCallback. Success goes
 * straight to the callback, and errors go through the service's shared failure dispatch.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.ApiCallback;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * When api open session, use this callback
 */
class AuthenticateApiCallback implements ApiCallback<Void> {

    final KeycoreService service;
    private final AuthenticateCallback callback;

    AuthenticateApiCallback(KeycoreService service, AuthenticateCallback callback) {
        this.service = service;
        this.callback = callback;

    }

    @Override
    public void onSuccess(Void aVoid) {
        // The callback may be null, and success is then dropped. onError still hands the null
        // callback to dispatchApiFailure.
        if (callback != null) {
            callback.onAuthenticated();
        }
    }

    @Override
    public void onError(HttpStatus status, ApiCode code) {
        service.dispatchApiFailure(callback, status, code);
    }
}
