/*
 * Runs on the main thread after tokens were stored, and gives the updated Key, as an OtaKey, to
 * the callback held by the API callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.core.convert.OtaDataMapper;
import com.callebex.sdk.database.Key;

/**
 * After generating tokens to a key, notify
 */
class GenerateTokensNotifyTask implements Runnable {
    final GenerateTokensTask parent;
    private final Key key;

    GenerateTokensNotifyTask(GenerateTokensTask parent, Key key) {
        this.parent = parent;
        this.key = key;
    }

    @Override
    public void run() {
        parent.parent.callback.onTokensUpdated(OtaDataMapper.toOtaKey(key));
    }
}
