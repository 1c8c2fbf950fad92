/*
 * Callback contract through which OtaPushData is handed over, either as a normal push event or as
 * an error.
 */
package com.callebex.sdk.service.push.callback;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.response.OtaPushData;

public interface PushEventListener {
    void onPushEvent(OtaPushData pushData);
    /**
     * Errors also carry the HTTP status and API code.
     */
    void onPushError(final OtaPushData pushData, final HttpStatus pHttpStatus, final ApiCode pErrorCode);
}
