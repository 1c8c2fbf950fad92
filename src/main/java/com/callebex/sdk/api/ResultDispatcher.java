/*
 * Runnable that hands one success result, which can be null as after authentication, to the
 * caller's ApiCallback.onSuccess when it runs.
 */
package com.callebex.sdk.api;

/** @see KeycoreApi#notifySuccess(ApiCallback, Object)
 *
 */
class ResultDispatcher implements Runnable {

    final KeycoreApi outer;
    final ApiCallback callback;
    final Object result;

    /** @see KeycoreApi#notifySuccess(ApiCallback, Object)
     *
     */
    ResultDispatcher(KeycoreApi outer, ApiCallback callback, Object resultData) {

        this.outer = outer;
        this.callback = callback;
        this.result = resultData;
    }

    @Override
    public void run() {
        this.callback.onSuccess(result);
    }

}
