/*
 * Reports the OtaKey that has just been made the key in use.
 */
package com.callebex.sdk.service.core.callback;

import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Told when a key has been made the key in use.
 */
public interface UseKeyCallback {
    void onKeyUsed(OtaKey otaKey);
}
