/*
 * Receives the server's answer to a token-generation request. A returned RestKey is stored by
 * GenerateTokensTask on the database executor, and an error goes to the shared failure dispatch
 * with the caller's callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.ApiCallback;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.service.api.callback.GenerateTokensCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * Generate tokens for a key
 */
class GenerateTokensApiCallback implements ApiCallback<RestKey> {
    final KeycoreService service;
    final GenerateTokensCallback callback;

    GenerateTokensApiCallback(KeycoreService service, GenerateTokensCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onSuccess(RestKey restKey) {
        // Storing the tokens runs on databaseExecutor, not on the thread that delivered the API
        // result.
        service.databaseExecutor.execute(new GenerateTokensTask(this, restKey));
    }

    @Override
    public void onError(HttpStatus status, ApiCode code) {
        service.dispatchApiFailure(callback, status, code);
    }
}
