/*
 * Resends the parent callback's synthesis request through the same client, reporting to the same
 * caller callback.
 */
package com.callebex.sdk.api;

class SynthesisRetry implements KeycoreApi.RetryCallback
{
    final SynthesisCallback parent;

    SynthesisRetry(SynthesisCallback parent)
    {
        this.parent = parent;
    }

    @Override
    public void retry()
    {
        this.parent.client.sendSynthesis(this.parent.request, this.parent.context);
    }
}
