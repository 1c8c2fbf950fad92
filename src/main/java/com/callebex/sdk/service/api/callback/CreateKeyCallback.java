/*
 * Success returns the created key as an OtaKey; failures arrive through onApiError.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Told when the key has been created.
 */
public interface CreateKeyCallback extends ApiErrorCallback {
    void onCreateKey(OtaKey otaKey);
}
