/*
 * Re-runs unnamedActionSix on the service with the notification flag and callback held by the
 * failed attempt's adapter.
 */
package com.callebex.sdk.service;

class RetryUnnamedActionSix extends KeycoreService.RetryableAction {
    final UnnamedActionSixAdapter actionAdapter;

    RetryUnnamedActionSix(UnnamedActionSixAdapter actionAdapter) {
        this.actionAdapter = actionAdapter;
    }

    @Override
    public void retry() {
        actionAdapter.service.unnamedActionSix(actionAdapter.showNotification, actionAdapter.callback);
    }
}
