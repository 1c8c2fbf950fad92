/*
 * Shared failure path: one call delivers both the transport outcome and the server's ApiCode.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * Base of every API callback: told when the call failed.
 */
public interface ApiErrorCallback {
    void onApiError(HttpStatus httpStatus, ApiCode apiCode);
}
