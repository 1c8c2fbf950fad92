/*
 * Resumes a vehicle listing after a server time sync. A failed sync is reported with its status
 * and code and no retry. A successful one calls getVehicles again with the same paging request and
 * callback.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkVehicleRequest;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

class GetVehiclesAuthCallback implements KeycoreApi.ResultCallback {

    final KeycoreApi api;
    final ApiCallback callback;
    final SdkVehicleRequest vehicleRequest;

    GetVehiclesAuthCallback(KeycoreApi api, ApiCallback callback, SdkVehicleRequest sdkVehicleRequest) {
        this.api = api;
        this.callback = callback;
        vehicleRequest = sdkVehicleRequest;
    }

    @Override
    public void onResult(boolean result, HttpStatus httpStatus, ApiCode apiCode) {
        if (!result) {
            // Sync failures pass null as the retry, so they always go to notifyError's reporting
            // path.
            api.notifyError(callback, httpStatus, apiCode, null);
        } else {
            api.getVehicles(vehicleRequest, callback);
        }
    }
}
