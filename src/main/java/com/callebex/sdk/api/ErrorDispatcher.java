/*
 * Runnable that delivers one error to an ApiCallback by calling onError with the status and code
 * captured at construction.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/** @see KeycoreApi#notifyError(ApiCallback, HttpStatus, ApiCode, KeycoreApi.RetryCallback)
 *
 */
class ErrorDispatcher implements Runnable {

    final KeycoreApi outer;
    final ApiCallback callback;
    final HttpStatus status;
    final ApiCode code;

    /** @see KeycoreApi#notifyError(ApiCallback, HttpStatus, ApiCode, KeycoreApi.RetryCallback)
     *
     */
    ErrorDispatcher(KeycoreApi outer, ApiCallback callback, HttpStatus status, ApiCode errorCode) {

        this.outer = outer;
        this.callback = callback;
        this.status = status;
        this.code = errorCode;
    }

    /**
     * Runs on whichever thread executes this runnable, so the thread on which the caller's onError
     * runs depends on how the runnable is scheduled.
     */
    @Override
    public void run() {
        this.callback.onError(this.status, this.code);
    }

}
