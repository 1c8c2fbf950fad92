/*
 * Success hands back the whole OtaKey holding the new virtual keys, not a token list; failures use
 * onApiError.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Told when new virtual keys have been stored for the key.
 */
public interface GenerateTokensCallback extends ApiErrorCallback {
    void onTokensUpdated(OtaKey otaKey);
}
