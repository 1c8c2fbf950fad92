/*
 * Resends a restitute-key request with its handler's stored request and callback when notifyError
 * retries.
 */
package com.callebex.sdk.api;

class RestituteKeyRetry implements KeycoreApi.RetryCallback {

    final RestituteKeyHandler owner;

    RestituteKeyRetry(RestituteKeyHandler owner) {
        this.owner = owner;
    }

    @Override
    public void retry() {
        owner.api.restituteKey(owner.request, owner.callback);
    }
}
