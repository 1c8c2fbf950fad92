/*
 * Runs on the main thread after CreateKeyTask has stored a key, and hands the stored Key,
 * converted to an OtaKey, to the adapter's callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.core.convert.OtaDataMapper;
import com.callebex.sdk.database.Key;

/**
 * After creating record from database, notify
 */
class CreateKeyNotifyTask implements Runnable {
    final CreateKeyTask parent;
    private final Key key;

    CreateKeyNotifyTask(CreateKeyTask parent, Key key) {
        this.parent = parent;
        this.key = key;
    }

    @Override
    public void run() {
        parent.context.callback.onCreateKey(OtaDataMapper.toOtaKey(key));
    }
}
