/*
 * Base for the typed API handlers: it unwraps the response envelope and chooses between onSuccess
 * and onError. A body needs both a server-error block and a server-information block. If they are
 * present, the server time is recorded, the server error is checked, and the payload goes to the
 * subclass. Any ApiException thrown by the check or by onSuccess becomes onError with HTTP_OK, so
 * subclasses report bad payloads by throwing.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.KeycoreApi;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.rest.RestServerError;
import com.callebex.sdk.api.dto.rest.RestServerInformation;
import com.callebex.sdk.api.error.ApiException;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

abstract class ResponseHandler<K, E> implements Callback<E>
{
    /**
     * When false, an unauthenticated flag by itself does not fail the call, but a disconnect flag
     * still does. It is set only through the boolean constructor.
     */
    private boolean retryable = true;

    protected ResponseHandler()
    {

    }

    protected ResponseHandler(boolean retryable)
    {
        this.retryable = retryable;
    }

    @Override
    public void onResponse(Call<E> call, Response<E> response)
    {
        // Unchecked cast: E must be an SdkCommonResponse whose payload type is K, as in
        // LogCallback and SynthesisCallback.
        SdkCommonResponse<K> msg = (SdkCommonResponse<K>) response.body();
        if (msg == null || msg.getServerError() == null || msg.getServerInformation() == null)
        {
            this.onError(response.isSuccessful() ? HttpStatus.HTTP_OK : HttpStatus.HTTP_UNDEFINED, ApiCode.ERROR_SDK_NULL_OBJECT);
        }
        else
        {
            // This runs before the error check, so the offset is updated even when the call then
            // fails on a server error.
            this.syncServerTime(msg.getServerInformation());
            try
            {
                this.checkServerError(msg.getServerError());
                K resp = msg.getResponse() == null ? null : msg.getResponse();
                this.onSuccess(resp);
            }
            catch (ApiException e)
            {
                this.onError(HttpStatus.HTTP_OK, e.getCode());
            }
        }
    }

    @Override
    public void onFailure(Call<E> call, Throwable t)
    {
        // If the throwable is null, these defaults are reported. errCode is UNKNOWN_ERROR on every
        // failure path.
        HttpStatus status = HttpStatus.HTTP_CONNECTION_FAILED;
        ApiCode errCode = ApiCode.UNKNOWN_ERROR;
        if (t != null)
        {
            OtaLogger.log(6, "ApiHandler", "Throwable error: " + t.getMessage());
            // A timeout counts whether it is thrown directly or wrapped.
            if (t instanceof SocketTimeoutException || t.getCause() instanceof SocketTimeoutException)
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
            else if (t.getCause() instanceof InterruptedIOException)
            {
                status = HttpStatus.HTTP_CLIENT_TIMEOUT;
            }
            else
            {
                status = HttpStatus.HTTP_CONNECTION_FAILED;
            }
        }
        this.onError(status, errCode);
    }

    public abstract void onSuccess(K result) throws ApiException;
    public abstract void onError(HttpStatus status, ApiCode code);

    // Stores the offset between the server clock and the local clock
    private void syncServerTime(RestServerInformation serverInfo)
    {
        // A server time of zero counts as absent and keeps the previous offset.
        if (serverInfo.getServerTime() == 0l)
        {
            return;
        }
        // Example: a server time of 1,000,500 ms against a local 1,000,000 ms gives +500 ms. The
        // field is static, so all handlers share the latest value.
        KeycoreApi.timeOffset = serverInfo.getServerTime() - Calendar.getInstance().getTimeInMillis();
    }

    private void checkServerError(RestServerError serverError) throws ApiException
    {
        // Example: with authenticated false and retryable true, or with disconnectDevice true in
        // any case, the server's code is thrown. ACCESS_DENIED instead gets a fixed message. With
        // retryable false, an auth flag alone falls through to the NO_ERROR test.
        if ((!serverError.isAuthenticated() && retryable) || serverError.isDisconnectDevice())
        {
            // Device not authenticated or disconnected
            if (serverError.getApiCode() != ApiCode.ACCESS_DENIED)
            {
                throw new ApiException(serverError.getMessage(), serverError.getApiCode());
            }
            else
            {
                throw new ApiException("Access device denied", ApiCode.ACCESS_DENIED);
            }
        }
        else if (serverError.getApiCode() != ApiCode.NO_ERROR)
        {
            throw new ApiException("Error on API", serverError.getApiCode());
        }
    }
}
