/*
 * Success returns the updated key as an OtaKey; failures arrive through onApiError.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Told when the key has been updated.
 */
public interface UpdateKeyCallback extends ApiErrorCallback {
    void onUpdateKey(OtaKey otaKey);
}
