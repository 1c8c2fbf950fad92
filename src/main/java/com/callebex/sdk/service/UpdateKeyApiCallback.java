/*
 * Receives the server's answer to a key update. A returned RestKey is stored by UpdateKeyTask on
 * the database executor, and an error goes to the shared failure dispatch with the caller's
 * callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.ApiCallback;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.service.api.callback.UpdateKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * Update key callback
 */
class UpdateKeyApiCallback implements ApiCallback<RestKey> {
    final KeycoreService service;
    final UpdateKeyCallback callback;

    UpdateKeyApiCallback(KeycoreService service, UpdateKeyCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onSuccess(RestKey restKey) {
        // The database write runs on databaseExecutor, not on the thread that delivered the API
        // result.
        service.databaseExecutor.execute(new UpdateKeyTask(this, restKey));
    }

    @Override
    public void onError(HttpStatus status, ApiCode code) {
        service.dispatchApiFailure(callback, status, code);
    }
}
