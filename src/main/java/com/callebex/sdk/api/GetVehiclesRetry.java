/*
 * Resends the vehicle listing with the handler's stored page request and callback when notifyError
 * retries.
 */
package com.callebex.sdk.api;

class GetVehiclesRetry implements KeycoreApi.RetryCallback {

    final GetVehiclesHandler owner;

    GetVehiclesRetry(GetVehiclesHandler owner) {
        this.owner = owner;
    }

    @Override
    public void retry() {
        owner.api.getVehicles(owner.vehicleRequest, owner.callback);
    }
}
