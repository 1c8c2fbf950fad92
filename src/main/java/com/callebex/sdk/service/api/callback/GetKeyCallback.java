/*
 * Success returns the fetched key as an OtaKey; failures arrive through onApiError.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Told when the key has been fetched.
 */
public interface GetKeyCallback extends ApiErrorCallback {
    void onGetKey(OtaKey otaKey);
}
