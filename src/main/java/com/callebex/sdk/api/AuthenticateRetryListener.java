/*
 * Retry hook for a failed authentication: retry() calls authenticate again on the same KeycoreApi,
 * with the handler's original request and callback.
 */
package com.callebex.sdk.api;

/**
 * @see AuthenticateResponseHandler#onError(HttpStatus, ApiCode)
 */
class AuthenticateRetryListener implements KeycoreApi.RetryCallback {

    final AuthenticateResponseHandler owner;

    /**
     * @see AuthenticateResponseHandler#onError(HttpStatus, ApiCode)
     */
    AuthenticateRetryListener(AuthenticateResponseHandler owner) {
        this.owner = owner;
    }

    @Override
    public void retry() {

        owner.outer.authenticate(this.owner.request, this.owner.callback);
    }
}
