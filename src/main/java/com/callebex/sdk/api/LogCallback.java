/*
 * Turns the outcome of a log report into a caller notification. A parsed response becomes a
 * success with no payload. An error is forwarded with a LogRetry, which later reads this object's
 * client, request and context to send the same request again.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.callback.LogResponseHandler;
import com.callebex.sdk.api.dto.request.SdkLogRequest;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkLogResponse;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class LogCallback extends LogResponseHandler<SdkCommonResponse<SdkLogResponse>>
{
    final KeycoreApi client;
    final ApiCallback context;
    final SdkLogRequest request;

    LogCallback(KeycoreApi client, ApiCallback context, SdkLogRequest request)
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
        this.client.notifyError(this.context, httpStatus, apiCode, new LogRetry(this));
    }
}
