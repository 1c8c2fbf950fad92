/*
 * Reports the outcome of a paged vehicle listing. The vehicles reach the caller through
 * notifySuccess. Errors go through notifyError with a GetVehiclesRetry. The retry rereads this
 * handler's stored vehicleRequest, so it asks for the same page and size.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkVehicleRequest;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkGetVehiclesResponse;
import com.callebex.sdk.api.dto.rest.RestVehicle;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

import java.util.List;

class GetVehiclesHandler extends com.callebex.sdk.api.callback.GetVehiclesHandler<SdkCommonResponse<SdkGetVehiclesResponse>> {

    final KeycoreApi api;
    final ApiCallback callback;
    final SdkVehicleRequest vehicleRequest;

    GetVehiclesHandler(KeycoreApi api, ApiCallback callback, SdkVehicleRequest vehicleRequest) {
        this.api = api;
        this.callback = callback;
        this.vehicleRequest = vehicleRequest;
    }

    @Override
    public void onVehicles(List<RestVehicle> restVehicles) {
        // notifySuccess drops the list when the callback is null; otherwise it posts the list to
        // the main thread.
        api.notifySuccess(callback, restVehicles);
    }

    @Override
    public void onError(HttpStatus httpStatus, ApiCode apiCode) {
        // A retry happens only for ERROR_INVALID_AUTH_TIME_DELAY; any other error is reported.
        api.notifyError(callback, httpStatus, apiCode, new GetVehiclesRetry(GetVehiclesHandler.this));
    }
}
