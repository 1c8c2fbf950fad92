/*
 * Handles the server's reply to a single-key fetch. A returned key is stored on the database
 * executor by GetKeyPersistTask, which then posts GetKeyDispatchTask to deliver it. An error goes
 * straight to the user's callback through dispatchApiFailure.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.ApiCallback;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class GetKeyApiCallback implements ApiCallback<RestKey>
{
   final KeycoreService service;
   final GetKeyCallback callback;

    GetKeyApiCallback(KeycoreService service, GetKeyCallback callback)
    {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onSuccess(final RestKey result)
    {
        // persist the fetched key
        this.service.databaseExecutor.execute(new GetKeyPersistTask(this, result));
    }

    @Override
    public void onError(HttpStatus httpCode, ApiCode apiCode)
    {
        this.service.dispatchApiFailure(this.callback, httpCode, apiCode);
    }
}
