/*
 * Delivers an asynchronous call's outcome: a typed result, or an HTTP status and API code.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

public interface ApiCallback<T> {
    void onSuccess(T result);
    void onError(HttpStatus responseCode, ApiCode errorCode);
}
