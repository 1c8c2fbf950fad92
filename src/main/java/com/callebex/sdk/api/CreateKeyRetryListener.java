/*
 * Retry hook for a failed key creation: retry() calls createKey on the owning handler's
 * KeycoreApi, with its stored request and callback.
 */
package com.callebex.sdk.api;

/**
 * @see CreateKeyResponseHandler#onError(HttpStatus, ApiCode)
 */
class CreateKeyRetryListener implements KeycoreApi.RetryCallback {

    final CreateKeyResponseHandler owner;

    /**
     * @see CreateKeyResponseHandler#onError(HttpStatus, ApiCode)
     */
    CreateKeyRetryListener(CreateKeyResponseHandler owner) {
        this.owner = owner;
    }

    @Override
    public void retry() {
        this.owner.outer.createKey(this.owner.request, this.owner.callback);
    }
}
