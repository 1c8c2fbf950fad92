/*
 * Reports the outcome of sending a synthesis request back to the caller. Success is forwarded with
 * no payload. An error is forwarded together with a SynthesisRetry, which reads this object's
 * client, request and context to resend the request.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.callback.CommonResponseHandler;
import com.callebex.sdk.api.dto.request.SdkSendSynthesisRequest;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkSendSynthesisResponse;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class SynthesisCallback extends CommonResponseHandler<SdkCommonResponse<SdkSendSynthesisResponse>>
{
    final KeycoreApi client;
    final ApiCallback context;
    final SdkSendSynthesisRequest request;

    SynthesisCallback(KeycoreApi client, ApiCallback context, SdkSendSynthesisRequest request)
    {
        this.client = client;
        this.context = context;
        this.request = request;
    }

    @Override
    public void onDone()
    {
        this.client.notifySuccess(this.context, null);
    }

    @Override
    public void onError(HttpStatus httpStatus, ApiCode apiCode)
    {
        // Each failure builds a fresh retry bound to this callback, so every retry resends the
        // original request.
        this.client.notifyError(this.context, httpStatus, apiCode, new SynthesisRetry(this));
    }
}
