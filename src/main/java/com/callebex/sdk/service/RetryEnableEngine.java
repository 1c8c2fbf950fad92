/*
 * Re-runs enableEngine with the notification flag and callback held by the failed attempt's
 * adapter.
 */
package com.callebex.sdk.service;

class RetryEnableEngine extends KeycoreService.RetryableAction {
    final EnableEngineAdapter adapter;

    RetryEnableEngine(EnableEngineAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void retry() {
        adapter.service.enableEngine(adapter.showNotification, adapter.callback);
    }
}
