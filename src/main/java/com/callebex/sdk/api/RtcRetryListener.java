/*
 * Retry hook for a failed RTC time request: retry() calls getRtcTime again with the owning
 * handler's time, token and callback.
 */
package com.callebex.sdk.api;

/** @see RtcTimeResponseHandler#onError(HttpStatus, ApiCode) 
 *
 */
class RtcRetryListener implements KeycoreApi.RetryCallback {

    final RtcTimeResponseHandler owner;

    /** @see RtcTimeResponseHandler#onError(HttpStatus, ApiCode) 
     *
     */
    RtcRetryListener(RtcTimeResponseHandler owner) {
        this.owner = owner;
    }

    @Override
    public void retry() {
        this.owner.outer.getRtcTime(this.owner.time, this.owner.token, this.owner.callback);
    }
}
