/*
 * Checked exception carrying an ApiCode. The response handlers catch it and pass getCode to
 * onError along with HTTP_OK.
 */
package com.callebex.sdk.api.error;

import com.callebex.sdk.service.api.enumerator.ApiCode;

public class ApiException extends Exception
{
    /**
     * API error code carried by this exception.
     */
    ApiCode code = ApiCode.UNKNOWN_ERROR;

    public ApiException(String message, ApiCode apiCode)
    {
        super(message);
        this.code = apiCode;
    }

    public ApiCode getCode()
    {
        return this.code;
    }
}
