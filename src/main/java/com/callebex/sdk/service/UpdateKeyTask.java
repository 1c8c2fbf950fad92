/*
 * Stores an updated key and, only when it is the key in use, refreshes the service's used key. It
 * then posts the result to the main thread.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.database.Key;

/**
 * Update a key
 */
class UpdateKeyTask implements Runnable {
    final UpdateKeyApiCallback parent;
    private final RestKey restKey;

    UpdateKeyTask(UpdateKeyApiCallback parent, RestKey restKey) {
        this.parent = parent;
        this.restKey = restKey;
    }

    @Override
    public void run() {
        Key key = parent.service.apiKeyService.updateKey(restKey);

        Key usedKey = parent.service.keyService.findUsedKey();
        // Both keys are null-checked. For example, updating a key that is not in use leaves the
        // cached used key untouched.
        if (usedKey != null && key != null && key.getOtaId().equals(usedKey.getOtaId())) {
            // In case of the switched key
            parent.service.setUsedKey(usedKey);
        }
        parent.service.mainThread.post(new UpdateKeyNotifyTask(this, key));
    }
}
