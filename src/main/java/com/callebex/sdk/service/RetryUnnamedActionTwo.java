/*
 * Re-runs unnamedActionTwo on the service with the notification flag and callback held by the
 * failed attempt's adapter.
 */
package com.callebex.sdk.service;

class RetryUnnamedActionTwo extends KeycoreService.RetryableAction {
    final UnnamedActionTwoAdapter actionAdapter;

    RetryUnnamedActionTwo(UnnamedActionTwoAdapter actionAdapter) {
        this.actionAdapter = actionAdapter;
    }

    @Override
    public void retry() {
        actionAdapter.service.unnamedActionTwo(actionAdapter.showNotification, actionAdapter.callback);
    }
}
