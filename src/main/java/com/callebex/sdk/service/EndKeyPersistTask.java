package com.callebex.sdk.service;

import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.database.Key;

/**
 * Runs on the database executor: stores the ended key, then posts the result to the main thread.
 */
class EndKeyPersistTask implements Runnable
{
    final EndKeyApiCallback apiCallback;
    final RestKey restKey;

    EndKeyPersistTask(EndKeyApiCallback apiCallback, RestKey restKey)
    {
        this.apiCallback = apiCallback;
        this.restKey = restKey;
    }

    @Override
    public void run()
    {
        // set the key in the SDK, and get it in return
        Key key = this.apiCallback.endKeyTask.service.apiKeyService.endKey(this.restKey);

        // With no callback the key is still persisted; only the dispatch is skipped.
        if (this.apiCallback.endKeyTask.callback != null)
        {
            // dispatch the results to the SDK user's callback
            this.apiCallback.endKeyTask.service.mainThread.post(new EndKeyDispatchTask(this, key));
        }
    }
}
