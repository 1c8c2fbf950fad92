/*
 * Last step of the enable flow, run on the main thread. It converts the enabled Key to an OtaKey
 * and reaches the user callback through EnableKeyTask's parent.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.core.convert.OtaDataMapper;
import com.callebex.sdk.database.Key;

/**
 * After enabling record from database, notify
 */
class EnableKeyNotifyTask implements Runnable {
    final EnableKeyTask parent;
    private final Key key;

    EnableKeyNotifyTask(EnableKeyTask parent, Key key) {
        this.parent = parent;
        this.key = key;
    }

    @Override
    public void run() {
        parent.parent.callback.onEnableKey(OtaDataMapper.toOtaKey(key));
    }
}
