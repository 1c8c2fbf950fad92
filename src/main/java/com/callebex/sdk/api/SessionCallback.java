/*
 * Starts authentication only after an earlier step succeeds. A true result passes the stored
 * session request to authenticate with the same caller callback. A false result reaches the caller
 * as an error, with no retry offered.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkSessionRequest;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class SessionCallback implements KeycoreApi.ResultCallback
{
    final KeycoreApi client;
    final ApiCallback context;
    final SdkSessionRequest request;

    SessionCallback(KeycoreApi client, ApiCallback context, SdkSessionRequest request)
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
            this.client.authenticate(this.request, this.context);
        }
    }
}
