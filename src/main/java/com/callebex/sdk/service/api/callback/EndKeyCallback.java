/*
 * Success returns the ended key as an OtaKey; failures arrive through onApiError.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Told when the key has been ended.
 */
public interface EndKeyCallback extends ApiErrorCallback {
    void onEndKey(OtaKey otaKey);
}
