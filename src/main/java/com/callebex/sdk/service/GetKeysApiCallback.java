/*
 * Handles the server's reply to a fetch of all keys. A non-empty list is stored on the database
 * executor by GetKeysPersistTask, which posts the result to the user. An error is forwarded
 * through dispatchApiFailure.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.ApiCallback;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

import java.util.ArrayList;
import java.util.List;

class GetKeysApiCallback implements ApiCallback<List<RestKey>>
{
    final KeycoreService service;
    final GetKeysCallback callback;

    GetKeysApiCallback(KeycoreService service, GetKeysCallback callback)
    {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onSuccess(final List<RestKey> result)
    {
        // A null or empty reply is treated as no key left: local keys are deleted, Bluetooth is
        // stopped and an empty list goes to the user. All three steps run on the thread that
        // delivered the reply, not on the database executor or main thread.
        if (result == null || result.isEmpty())
        {
            this.service.keyService.deleteAll();
            this.service.killBluetooth();

            if (this.callback != null)
            {
                // dispatch the results to the SDK user's callback
                this.callback.onGetKeys(new ArrayList<>());
            }
        }
        else
        {
            // persist the fetched keys
            this.service.databaseExecutor.execute(new GetKeysPersistTask(this, result));
        }
    }

    @Override
    public void onError(HttpStatus httpCode, ApiCode apiCode)
    {
        this.service.dispatchApiFailure(this.callback, httpCode, apiCode);
    }
}
