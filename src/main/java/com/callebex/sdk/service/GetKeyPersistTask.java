package com.callebex.sdk.service;

import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.database.Key;

/**
 * Updates the stored key from the server copy, then posts the result to the main thread.
 */
class GetKeyPersistTask implements Runnable
{
    final GetKeyApiCallback parent;
    final RestKey restKey;

    GetKeyPersistTask(GetKeyApiCallback parent, RestKey restKey)
    {
        this.parent = parent;
        this.restKey = restKey;
    }

    @Override
    public void run()
    {
        // update the sdk internal keys list from the server fetched key, and get this updated key in return
        Key key = this.parent.service.apiKeyService.getKey(this.restKey);

        // dispatch the results to the SDK user's callback
        if (this.parent.callback != null)
        {
            // Posted only when a callback exists; the update above always happens.
            this.parent.service.mainThread.post(new GetKeyDispatchTask(this, key));
        }
    }
}
