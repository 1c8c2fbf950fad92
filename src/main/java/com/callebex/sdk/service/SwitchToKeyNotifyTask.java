/*
 * Runs on the main thread and gives the callback the OtaKey form of the key the switch returned,
 * null included.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.core.convert.OtaDataMapper;
import com.callebex.sdk.database.Key;

/**
 * Notify key switched
 */
class SwitchToKeyNotifyTask implements Runnable {
    final SwitchToKeyTask parent;
    final Key key;

    SwitchToKeyNotifyTask(SwitchToKeyTask parent, Key key) {
        this.parent = parent;
        this.key = key;
    }

    @Override
    public void run() {
        parent.callback.onKeySwitched(OtaDataMapper.toOtaKey(key));
    }
}
