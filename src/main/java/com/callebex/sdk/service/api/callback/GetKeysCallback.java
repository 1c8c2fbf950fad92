/*
 * Success delivers all fetched keys as one List of OtaKey; failures go through the inherited
 * onApiError.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

import java.util.List;

/**
 * Told when the keys have been fetched.
 */
public interface GetKeysCallback extends ApiErrorCallback {
    void onGetKeys(List<OtaKey> otaKeyList);
}
