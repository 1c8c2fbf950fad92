/*
 * Resends an enable-key request using its handler's stored request and callback, when notifyError
 * asks for a retry.
 */
package com.callebex.sdk.api;

class EnableKeyRetry implements KeycoreApi.RetryCallback {

    final EnableKeyHandler owner;

    EnableKeyRetry(EnableKeyHandler owner) {
        this.owner = owner;
    }

    @Override
    public void retry() {
        owner.api.enableKey(owner.request, owner.callback);
    }
}
