/*
 * Success carries no data; failures arrive through the inherited onApiError.
 */
package com.callebex.sdk.service.api.callback;

/**
 * Told when the session is open.
 */
public interface AuthenticateCallback extends ApiErrorCallback {
    void onAuthenticated();
}
