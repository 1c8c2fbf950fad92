/*
 * Stores a key built from a RestKey through the API key service, then hands the result on for
 * notification.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.database.Key;

/**
 * Create Key from SDK
 */
class CreateKeyTask implements Runnable {
    final CreateKeyAdapter context;
    private final RestKey restKey;

    CreateKeyTask(CreateKeyAdapter context, RestKey restKey) {
        this.context = context;
        this.restKey = restKey;
    }

    @Override
    public void run() {
        Key key = context.service.apiKeyService.createKey(restKey);
        // Posting makes the callback run on the main thread, not on the thread that ran this task.
        context.service.mainThread.post(new CreateKeyNotifyTask(this, key));
    }
}
