/*
 * Re-runs unnamedActionThree on the service with the notification flag and callback held by the
 * failed attempt's adapter, so the same caller hears the result.
 */
package com.callebex.sdk.service;

class RetryUnnamedActionThree extends KeycoreService.RetryableAction {
    final UnnamedActionThreeAdapter actionAdapter;

    RetryUnnamedActionThree(UnnamedActionThreeAdapter actionAdapter) {
        this.actionAdapter = actionAdapter;
    }

    @Override
    public void retry() {
        actionAdapter.service.unnamedActionThree(actionAdapter.showNotification, actionAdapter.callback);
    }
}
