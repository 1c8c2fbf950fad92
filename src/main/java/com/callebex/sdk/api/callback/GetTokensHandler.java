/*
 * Passes the key from a tokens response to onKey. A null response is swapped for a new empty
 * response object, and the key is forwarded as returned, without a null check.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.dto.response.SdkGetTokensResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.api.error.ApiException;

public abstract class GetTokensHandler<E> extends ResponseHandler<SdkGetTokensResponse, E>
{
    protected GetTokensHandler()
    {

    }

    @Override
    public void onSuccess(SdkGetTokensResponse result) throws ApiException
    {
        SdkGetTokensResponse resp = result;
        if (resp == null)
        {
            resp = new SdkGetTokensResponse();
        }
        this.onKey(resp.getKey());
    }

    public abstract void onKey(RestKey key);
}
