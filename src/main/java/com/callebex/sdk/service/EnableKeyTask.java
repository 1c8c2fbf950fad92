/*
 * Stores the enabled key, reloads the service's used key and posts the result to the main thread.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.database.Key;

/**
 * Enable key
 */
class EnableKeyTask implements Runnable {
    final EnableKeyApiCallback parent;
    private final RestKey restKey;

    EnableKeyTask(EnableKeyApiCallback parent, RestKey restKey) {
        this.parent = parent;
        this.restKey = restKey;
    }

    @Override
    public void run() {
        Key key = parent.service.apiKeyService.enableKey(restKey);
        // The used key is reloaded from the database after every enable, whichever key was
        // enabled.
        parent.service.setUsedKey(parent.service.keyService.findUsedKey());
        parent.service.mainThread.post(new EnableKeyNotifyTask(this, key));
    }
}
