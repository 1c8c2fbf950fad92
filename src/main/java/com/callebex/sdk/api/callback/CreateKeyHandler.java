/*
 * Extracts the created key from the response. If the response or its key is null, an
 * ERROR_SDK_NULL_OBJECT exception makes the base handler call onError with HTTP_OK. Otherwise
 * onKey receives the key.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.dto.response.SdkCreateKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.api.error.ApiException;
import com.callebex.sdk.service.api.enumerator.ApiCode;

public abstract class CreateKeyHandler<E> extends ResponseHandler<SdkCreateKeyResponse, E>
{
    protected CreateKeyHandler()
    {

    }

    @Override
    public void onSuccess(SdkCreateKeyResponse result) throws ApiException
    {
        if (result == null || result.getKey() == null)
        {
            throw new ApiException("Return object is null", ApiCode.ERROR_SDK_NULL_OBJECT);
        }
        this.onKey(result.getKey());
    }

    public abstract void onKey(RestKey key);
}
