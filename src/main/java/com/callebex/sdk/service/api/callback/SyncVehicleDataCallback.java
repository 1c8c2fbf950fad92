/*
 * Success carries no data; failures arrive through the inherited onApiError.
 */
package com.callebex.sdk.service.api.callback;

/**
 * Told when the stored vehicle data has been sent.
 */
public interface SyncVehicleDataCallback extends ApiErrorCallback {
    void onVehicleDataSync();
}
