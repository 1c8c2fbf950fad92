/*
 * Resumes sending a synthesis after a server time sync. A failure is reported with the sync's
 * status and code and no retry. A success calls sendSynthesis again with the same request and
 * callback.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkSendSynthesisRequest;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class SendSynthesisAuthCallback implements KeycoreApi.ResultCallback {

    final KeycoreApi api;
    final ApiCallback callback;
    final SdkSendSynthesisRequest request;

    SendSynthesisAuthCallback(KeycoreApi api, ApiCallback callback, SdkSendSynthesisRequest synthesisRequest) {
        this.api = api;
        this.callback = callback;
        this.request = synthesisRequest;
    }

    @Override
    public void onResult(boolean result, HttpStatus httpStatus, ApiCode apiCode) {
        if (!result) {
            api.notifyError(callback, httpStatus, apiCode, null);
        } else {
            // sendSynthesis repeats its network and offset checks before it enqueues.
            api.sendSynthesis(request, callback);
        }
    }
}
