/*
 * Resumes a key listing after a server time sync. On failure it reports the sync's status and
 * code, with no retry. On success it calls getKeys again with the same callback.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class GetKeysAuthCallback implements KeycoreApi.ResultCallback {

    final KeycoreApi api;
    final ApiCallback callback;

    GetKeysAuthCallback(KeycoreApi api, ApiCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean result, HttpStatus httpStatus, ApiCode apiCode) {
        if (!result) {
            api.notifyError(callback, httpStatus, apiCode, null);
        } else {
            // getKeys repeats its network and offset checks before sending.
            api.getKeys(callback);
        }
    }
}
