/*
 * Chains a follow-up step onto an earlier result. On a true result it asks the client for the RTC
 * time, using the stored key id, token and caller callback.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class DeviceBindCallback implements KeycoreApi.ResultCallback
{
    final KeycoreApi client;
    final ApiCallback context;
    final Long keyId;
    final String token;

    DeviceBindCallback(KeycoreApi client, ApiCallback context, Long keyId, String token)
    {
        this.client = client;
        this.context = context;
        this.keyId = keyId;
        this.token = token;
    }

    @Override
    public void onResult(boolean result, HttpStatus status, ApiCode apiCode)
    {
        if (!result)
        {
            // A null retry argument means the caller gets the error with nothing to re-run.
            this.client.notifyError(this.context, status, apiCode, null);
        }
        else
        {
            this.client.getRtcTime(this.keyId,this.token, this.context);
        }
    }
}
