/*
 * Adapts a UseKeyCallback to SwitchToKeyCallback, so a finished key switch is reported as a key
 * use. A null callback makes the report a no-op.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.core.callback.UseKeyCallback;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Use callback
 */
class UseKeyCallbackAdapter implements SwitchToKeyCallback {

    final CalleBexService service;
    final UseKeyCallback callback;

    UseKeyCallbackAdapter(CalleBexService service, final UseKeyCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onKeySwitched(OtaKey key) {
        if (callback != null) {
            callback.onKeyUsed(key);
        }
    }
}
