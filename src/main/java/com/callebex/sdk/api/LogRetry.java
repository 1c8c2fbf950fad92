/*
 * Re-runs a failed log report by sending the parent callback's request again to the same caller
 * callback.
 */
package com.callebex.sdk.api;

class LogRetry implements KeycoreApi.RetryCallback
{
    final LogCallback parent;

    LogRetry(LogCallback parent)
    {
        this.parent = parent;
    }

    @Override
    public void retry()
    {
        this.parent.client.reportLog(this.parent.request, this.parent.context);
    }
}
