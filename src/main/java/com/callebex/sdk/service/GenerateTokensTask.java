/*
 * Stores generated tokens for a key, then posts the updated key to the main thread for
 * notification.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.database.Key;

/**
 * Generate tokens to use key
 */
class GenerateTokensTask implements Runnable {
    final GenerateTokensApiCallback parent;
    private final RestKey restKey;

    GenerateTokensTask(GenerateTokensApiCallback parent, RestKey restKey) {
        this.parent = parent;
        this.restKey = restKey;
    }

    @Override
    public void run() {
        Key key = parent.service.apiKeyService.generateTokens(restKey);
        // The cached used key is reloaded after every token update, so it carries the new tokens
        // if it is the updated key.
        parent.service.setUsedKey(parent.service.keyService.findUsedKey());
        parent.service.mainThread.post(new GenerateTokensNotifyTask(this, key));
    }
}
