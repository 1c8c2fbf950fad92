/*
 * Extracts the time string from an RTC time response. A missing response or time throws
 * ERROR_SDK_NULL_OBJECT, which is reported through onError. Subclasses must pass retryable, which
 * decides whether an unauthenticated server flag alone fails the call.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.dto.response.SdkRtcTimeResponse;
import com.callebex.sdk.api.error.ApiException;
import com.callebex.sdk.service.api.enumerator.ApiCode;

public abstract class RtcTimeHandler<E> extends ResponseHandler<SdkRtcTimeResponse, E>
{
    protected RtcTimeHandler(boolean retryable)
    {
        super(retryable);
    }

    @Override
    public void onSuccess(SdkRtcTimeResponse result) throws ApiException
    {
        if (result != null && result.getTime() != null)
        {
            this.onTime(result.getTime());
        }
        else
        {
            throw new ApiException("Object time is null", ApiCode.ERROR_SDK_NULL_OBJECT);
        }
    }

    public abstract void onTime(String time);
}
