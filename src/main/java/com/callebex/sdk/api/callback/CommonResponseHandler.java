/*
 * Treats any parsed synthesis response as completion: the payload is ignored, even when null, and
 * onDone is called.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.dto.response.SdkSendSynthesisResponse;
import com.callebex.sdk.api.error.ApiException;

public abstract class CommonResponseHandler<E> extends ResponseHandler<SdkSendSynthesisResponse, E>
{
    protected CommonResponseHandler()
    {

    }

    @Override
    public void onSuccess(SdkSendSynthesisResponse result) throws ApiException
    {
        this.onDone();
    }

    public abstract void onDone();
}
