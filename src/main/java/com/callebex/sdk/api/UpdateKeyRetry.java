/*
 * Resends an update-key request with its handler's stored request and callback when notifyError
 * retries.
 */
package com.callebex.sdk.api;

class UpdateKeyRetry implements KeycoreApi.RetryCallback {

    final UpdateKeyHandler owner;

    UpdateKeyRetry(UpdateKeyHandler owner) {
        this.owner = owner;
    }

    @Override
    public void retry() {
        owner.api.updateKey(owner.request, owner.callback);
    }
}
