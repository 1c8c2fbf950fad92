/*
 * Delivers the single key from a get-key response. If either the response or its key is null, an
 * ApiException with ERROR_SDK_NULL_OBJECT is thrown and becomes onError with HTTP_OK. Otherwise
 * onKey runs.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.dto.response.SdkGetKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.api.error.ApiException;
import com.callebex.sdk.service.api.enumerator.ApiCode;

public abstract class GetKeyHandler<E> extends ResponseHandler<SdkGetKeyResponse, E>
{
    protected GetKeyHandler()
    {

    }

    @Override
    public void onSuccess(SdkGetKeyResponse result) throws ApiException
    {
        if (result == null || result.getKey() == null)
        {
            throw new ApiException("Return object is null", ApiCode.ERROR_SDK_NULL_OBJECT);
        }
        else
        {
            this.onKey(result.getKey());
        }
    }

    public abstract void onKey(RestKey key);
}
