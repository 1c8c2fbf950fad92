/*
 * Gates a log report on an earlier step. A true result sends the stored request through reportLog
 * to the same caller callback. A false result passes the status and code on as an error, with no
 * retry attached.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkLogRequest;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class LogRequestCallback implements KeycoreApi.ResultCallback
{
    final KeycoreApi client;
    final ApiCallback context;
    final SdkLogRequest request;

    LogRequestCallback(KeycoreApi client, ApiCallback context, SdkLogRequest request)
    {
        this.client = client;
        this.context = context;
        this.request = request;
    }

    @Override
    public void onResult(boolean result, HttpStatus status, ApiCode apiCode)
    {
        if (!result)
        {
            this.client.notifyError(this.context, status, apiCode, null);
        }
        else
        {
            this.client.reportLog(this.request, this.context);
        }
    }
}
