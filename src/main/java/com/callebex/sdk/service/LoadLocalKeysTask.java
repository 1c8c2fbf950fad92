/*
 * Reads the local keys through the service and posts them to the main thread when a loader was
 * given.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.core.callback.DataLoader;
import com.callebex.sdk.service.object.response.OtaKey;

import java.util.List;

/**
 * Load local key task
 */
class LoadLocalKeysTask implements Runnable {
    final KeycoreService service;
    final DataLoader loader;

    LoadLocalKeysTask(KeycoreService service, DataLoader loader) {
        this.service = service;
        this.loader = loader;
    }

    @Override
    public void run() {
        final List<OtaKey> keys = service.getLocalKeys();
        // The keys are read even when loader is null; only the notification is skipped.
        if (loader != null) {
            service.mainThread.post(new LocalKeysNotifyTask(this, keys));
        }
    }
}
