/*
 * Treats any parsed log response as completion, calling onDone whatever the payload, including
 * null.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.dto.response.SdkLogResponse;
import com.callebex.sdk.api.error.ApiException;

public abstract class LogResponseHandler<E> extends ResponseHandler<SdkLogResponse, E>
{
    protected LogResponseHandler()
    {

    }

    @Override
    public void onSuccess(SdkLogResponse result) throws ApiException
    {
        this.onDone();
    }

    public abstract void onDone();
}
