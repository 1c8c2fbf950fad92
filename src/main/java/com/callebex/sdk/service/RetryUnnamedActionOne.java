/*
 * Re-runs unnamedActionOne on the service with the notification flag and callback held by the
 * failed attempt's adapter.
 */
package com.callebex.sdk.service;

class RetryUnnamedActionOne extends KeycoreService.RetryableAction {
    final UnnamedActionOneAdapter actionAdapter;

    RetryUnnamedActionOne(UnnamedActionOneAdapter actionAdapter) {
        this.actionAdapter = actionAdapter;
    }

    @Override
    public void retry() {
        actionAdapter.service.unnamedActionOne(actionAdapter.showNotification, actionAdapter.callback);
    }
}
