/*
 * Resends a get-key request with its handler's original request and callback when notifyError
 * retries.
 */
package com.callebex.sdk.api;

class GetKeyRetry implements KeycoreApi.RetryCallback {

    final GetKeyHandler owner;

    GetKeyRetry(GetKeyHandler owner) {
        this.owner = owner;
    }

    @Override
    public void retry() {
        owner.api.getKey(owner.request, owner.callback);
    }
}
