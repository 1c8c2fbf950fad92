/*
 * Re-runs disableEngine with the notification flag and callback of the failed attempt, so the
 * retry's results reach the same caller.
 */
package com.callebex.sdk.service;

class RetryDisableEngine extends KeycoreService.RetryableAction {
    final DisableEngineAdapter adapter;

    RetryDisableEngine(DisableEngineAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void retry() {
        adapter.service.disableEngine(adapter.showNotification, adapter.callback);
    }
}
