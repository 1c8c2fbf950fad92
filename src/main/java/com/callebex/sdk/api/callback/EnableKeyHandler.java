/*
 * Extracts the key from an enable-key response. A null response or null key throws
 * ERROR_SDK_NULL_OBJECT, which the base handler reports through onError with HTTP_OK. A present
 * key goes to onKey.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.dto.response.SdkEnableKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.api.error.ApiException;
import com.callebex.sdk.service.api.enumerator.ApiCode;

public abstract class EnableKeyHandler<E> extends ResponseHandler<SdkEnableKeyResponse, E>
{
    protected EnableKeyHandler()
    {

    }

    @Override
    public void onSuccess(SdkEnableKeyResponse result) throws ApiException
    {
        if (result == null || result.getKey() == null)
        {
            throw new ApiException("Return object is null", ApiCode.ERROR_SDK_NULL_OBJECT);
        }
        this.onKey(result.getKey());
    }

    public abstract void onKey(RestKey key);
}
