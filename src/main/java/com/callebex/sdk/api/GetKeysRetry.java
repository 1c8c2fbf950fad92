/*
 * Resends the key listing with the handler's callback when notifyError retries.
 */
package com.callebex.sdk.api;

class GetKeysRetry implements KeycoreApi.RetryCallback {

    final GetKeysHandler owner;

    GetKeysRetry(GetKeysHandler owner) {
        this.owner = owner;
    }

    @Override
    public void retry() {
        owner.api.getKeys(owner.callback);
    }
}
