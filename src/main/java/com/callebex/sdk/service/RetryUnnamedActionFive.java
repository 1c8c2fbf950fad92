/*
 * Re-runs unnamedActionFive on the service with the notification flag and callback held by the
 * failed attempt's adapter.
 */
package com.callebex.sdk.service;

class RetryUnnamedActionFive extends KeycoreService.RetryableAction {
    final UnnamedActionFiveAdapter actionAdapter;

    RetryUnnamedActionFive(UnnamedActionFiveAdapter actionAdapter) {
        this.actionAdapter = actionAdapter;
    }

    @Override
    public void retry() {
        actionAdapter.service.unnamedActionFive(actionAdapter.showNotification, actionAdapter.callback);
    }
}
