/*
 * Reports the key in use to a SwitchToKeyCallback. It converts the service's mUsedKey as it is
 * when the task runs, not at construction.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.core.convert.OtaDataMapper;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;

/**
 * After key switched, notify listener
 */
class NotifyKeySwitchedTask implements Runnable {
    final KeycoreService service;
    final SwitchToKeyCallback callback;

    NotifyKeySwitchedTask(KeycoreService service, SwitchToKeyCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void run() {
        // callback is not null-checked here, so it must be set.
        callback.onKeySwitched(OtaDataMapper.toOtaKey(service.mUsedKey));
    }
}
