/*
 * Pulls the key out of an end-key response. When the response or its key is null, the base handler
 * reports ERROR_SDK_NULL_OBJECT through onError with HTTP_OK. Otherwise onKey gets the key.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.dto.response.SdkEndKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.api.error.ApiException;
import com.callebex.sdk.service.api.enumerator.ApiCode;

public abstract class EndKeyHandler<E> extends ResponseHandler<SdkEndKeyResponse, E>
{
    protected EndKeyHandler()
    {

    }

    @Override
    public void onSuccess(SdkEndKeyResponse result) throws ApiException
    {
        if (result == null || result.getKey() == null)
        {
            throw new ApiException("Return object is null", ApiCode.ERROR_SDK_NULL_OBJECT);
        }
        this.onKey(result.getKey());
    }

    public abstract void onKey(RestKey key);
}
