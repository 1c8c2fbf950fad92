/*
 * Last step of the update flow, run on the main thread. It gives the updated Key, as an OtaKey, to
 * the callback held by the API callback.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.core.convert.OtaDataMapper;
import com.callebex.sdk.database.Key;

/**
 * After updating record from database, notify
 */
class UpdateKeyNotifyTask implements Runnable {
    final UpdateKeyTask parent;
    private final Key key;

    UpdateKeyNotifyTask(UpdateKeyTask parent, Key key) {
        this.parent = parent;
        this.key = key;
    }

    @Override
    public void run() {
        parent.parent.callback.onUpdateKey(OtaDataMapper.toOtaKey(key));
    }
}
