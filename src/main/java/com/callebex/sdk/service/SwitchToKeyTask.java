/*
 * Switches the service to the key with a given OtaId. A found key replaces the used key, after
 * Bluetooth is shut down if another key was in use. When a callback is given, the attempt is
 * logged and the result is posted to the main thread.
 */
package com.callebex.sdk.service;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Switch to key task
 */
class SwitchToKeyTask implements Runnable {
    final KeycoreService service;
    final OtaKey otaKey;
    final SwitchToKeyCallback callback;

    SwitchToKeyTask(KeycoreService service, OtaKey key, SwitchToKeyCallback callback) {
        this.service = service;
        this.otaKey = key;
        this.callback = callback;
    }

    @Override
    public void run() {

        Key key = service.keyService.switchToKey(otaKey.getOtaId());
        // A null result leaves the used key unchanged, and the callback is still notified with
        // that null key.
        if (key == null) {
            OtaLogger.log(Log.ERROR, "CalleBexService", "Key has not been found or is not yet enabled!");
        } else {
            if (service.mUsedKey != null) {
                service.killBluetooth();
            }
            service.setUsedKey(key);
        }

        if (callback != null) {

            // The logged flag is true whenever some key is in use after the attempt, even if the
            // switch itself failed.
            service.log("switchToKey", "OtaId:" + otaKey.getOtaId(), KeycoreService.LogSource.EXTERNAL,
                    "onKeyUsed", "", service.mUsedKey != null);

            service.mainThread.post(new SwitchToKeyNotifyTask(this, key));
        }
    }
}
