/*
 * Unwraps an authentication response into its token. A null response throws ERROR_SDK_NULL_OBJECT,
 * which the base handler turns into onError with HTTP_OK. Otherwise the token is handed to onToken
 * without a null check of its own.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.dto.response.SdkAuthenticateResponse;
import com.callebex.sdk.api.error.ApiException;
import com.callebex.sdk.service.api.enumerator.ApiCode;

public abstract class AuthenticateHandler<E> extends ResponseHandler<SdkAuthenticateResponse, E>
{
    protected AuthenticateHandler()
    {

    }

    @Override
    public void onSuccess(SdkAuthenticateResponse result) throws ApiException
    {
        if (result == null)
        {
            throw new ApiException("Return object is null", ApiCode.ERROR_SDK_NULL_OBJECT);
        }
        this.onToken(result.getToken());
    }

    public abstract void onToken(String token);
}
