/*
 * Turns the REST answer to a key creation into the service's next step. A created key goes to a
 * CreateKeyTask on the service's database executor, and that task receives this adapter. An HTTP
 * or API failure goes to dispatchApiFailure with the caller's CreateKeyCallback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.ApiCallback;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class CreateKeyAdapter implements ApiCallback<RestKey> {
    final KeycoreService service;
    final CreateKeyCallback callback;

    CreateKeyAdapter(KeycoreService service, CreateKeyCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onSuccess(RestKey restKey) {
        service.databaseExecutor.execute(new CreateKeyTask(this, restKey));
    }

    @Override
    public void onError(HttpStatus httpStatus, ApiCode apiCode) {
        service.dispatchApiFailure(callback, httpStatus, apiCode);
    }
}
