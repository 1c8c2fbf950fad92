/*
 * Handles the server's reply to a key restitution started by EndKeyTask. Both outcomes first clear
 * the service's endingBooking flag. A success hands the returned key to the database executor,
 * where EndKeyPersistTask stores it. An error forwards the HTTP status and API code to the user's
 * callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.ApiCallback;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class EndKeyApiCallback implements ApiCallback<RestKey>
{
    final EndKeyTask endKeyTask;

    EndKeyApiCallback(EndKeyTask endKeyTask)
    {
        this.endKeyTask = endKeyTask;
    }

    @Override
    public void onSuccess(final RestKey result)
    {
        this.endKeyTask.service.endingBooking = false;

        // persist the key returned by the API
        this.endKeyTask.service.databaseExecutor.execute(new EndKeyPersistTask(this, result));
    }

    @Override
    public void onError(HttpStatus httpCode, ApiCode errorCode)
    {
        this.endKeyTask.service.endingBooking = false;

        this.endKeyTask.service.dispatchApiFailure(this.endKeyTask.callback, httpCode, errorCode);
    }
}
