/*
 * Handles calls whose body is a bare Long, with no envelope, server-time sync or server-error
 * check. A non-null body goes to onResult. A missing body or a transport failure becomes onError.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class LongResponseHandler implements Callback<Long>
{
    @Override
    public void onResponse(Call<Long> call, Response<Long> response)
    {
        Long result = response.body();
        // Any HTTP response lands here; a body that is missing or unparsed is an error.
        if (result == null)
        {
            // With a 2xx response this reports HTTP_OK with ERROR_SDK_NULL_OBJECT. For any other
            // status, HTTP_UNDEFINED is reported instead of the actual code.
            this.onError(response.isSuccessful() ? HttpStatus.HTTP_OK : HttpStatus.HTTP_UNDEFINED, ApiCode.ERROR_SDK_NULL_OBJECT);
            return;
        }
        this.onResult(result);
    }

    @Override
    public void onFailure(Call<Long> call, Throwable t)
    {
        HttpStatus status = HttpStatus.HTTP_UNDEFINED;
        ApiCode code = ApiCode.UNKNOWN_ERROR;
        if (t != null)
        {
            // Only t.getCause() is inspected. An absent or unmatched cause leaves HTTP_UNDEFINED,
            // and the code stays UNKNOWN_ERROR in every case.
            if (t.getCause() instanceof SocketTimeoutException)
            {
                status = HttpStatus.HTTP_CLIENT_TIMEOUT;
            }
            else if (t.getCause() instanceof ConnectException)
            {
                status = HttpStatus.HTTP_CONNECTION_FAILED;
            }
            else if (t.getCause() instanceof UnknownHostException)
            {
                status = HttpStatus.HTTP_CONNECTION_FAILED;
            }
        }
        this.onError(status, code);
    }

    public abstract void onResult(Long timeStamp);

    public abstract void onError(HttpStatus status, ApiCode code);
}
