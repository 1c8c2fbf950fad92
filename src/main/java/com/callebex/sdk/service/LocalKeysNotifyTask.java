/*
 * Runs on the main thread and passes the key list read by LoadLocalKeysTask to the parent's loader
 * unchanged.
 */
package com.callebex.sdk.service;

import java.util.List;

/**
 * After loading record from database, notify
 */
class LocalKeysNotifyTask implements Runnable {
    final LoadLocalKeysTask parent;
    final List localKeys;

    LocalKeysNotifyTask(LoadLocalKeysTask parent, List localKeys) {
        this.parent = parent;
        this.localKeys = localKeys;
    }

    @Override
    public void run() {
        parent.loader.onDataLoaded(localKeys);
    }
}
