/*
 * Success returns the enabled key as an OtaKey; failures arrive through onApiError.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Told when the key has been enabled.
 */
public interface EnableKeyCallback extends ApiErrorCallback {
    void onEnableKey(OtaKey otaKey);
}
