/*
 * Receives the server's answer to a key-enable request. A returned RestKey is stored by
 * EnableKeyTask on the database executor, and an error goes to the shared failure dispatch with
 * the caller's callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.ApiCallback;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * Enable key callback
 */
class EnableKeyApiCallback implements ApiCallback<RestKey> {
    final KeycoreService service;
    final EnableKeyCallback callback;

    EnableKeyApiCallback(KeycoreService service, EnableKeyCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onSuccess(RestKey restKey) {
        // The database write runs on databaseExecutor, not on the thread that delivered the API
        // result.
        service.databaseExecutor.execute(new EnableKeyTask(this, restKey));
    }

    @Override
    public void onError(HttpStatus status, ApiCode code) {
        service.dispatchApiFailure(callback, status, code);
    }
}
