/*
 * Re-runs unnamedActionFour on the service with the notification flag and callback held by the
 * failed attempt's adapter.
 */
package com.callebex.sdk.service;

class RetryUnnamedActionFour extends KeycoreService.RetryableAction {
    final UnnamedActionFourAdapter actionAdapter;

    RetryUnnamedActionFour(UnnamedActionFourAdapter actionAdapter) {
        this.actionAdapter = actionAdapter;
    }

    @Override
    public void retry() {
        actionAdapter.service.unnamedActionFour(actionAdapter.showNotification, actionAdapter.callback);
    }
}
