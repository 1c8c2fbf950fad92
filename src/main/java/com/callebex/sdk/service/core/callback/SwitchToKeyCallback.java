/*
 * Reports the OtaKey that is in use once the switch has completed.
 */
package com.callebex.sdk.service.core.callback;

import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Told when the key in use has been switched.
 */
public interface SwitchToKeyCallback {
    void onKeySwitched(OtaKey otaKey);
}
