/*
 * Adapts the vehicle-list API result to a GetVehiclesCallback. REST vehicles are converted with
 * OtaDataMapper before they reach the caller. Errors go through the service's shared API failure
 * dispatch.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.api.ApiCallback;
import com.callebex.sdk.api.dto.rest.RestVehicle;
import com.callebex.sdk.core.convert.OtaDataMapper;
import com.callebex.sdk.service.api.callback.GetVehiclesCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

import java.util.List;

class VehiclesCallbackAdapter implements ApiCallback<List<RestVehicle>> {

    final KeycoreService service;
    final GetVehiclesCallback callback;

    VehiclesCallbackAdapter(KeycoreService service, GetVehiclesCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onSuccess(List<RestVehicle> result) {
        // A null callback drops the result, and the conversion is skipped as well.
        if (callback != null) {
            callback.onGetVehicles(OtaDataMapper.toOtaVehicleList(result));
        }
    }

    @Override
    public void onError(HttpStatus apiStatusCode, ApiCode errorCode) {
        // The callback is passed even when null; dispatchApiFailure decides how that case is
        // handled.
        service.dispatchApiFailure(callback, apiStatusCode, errorCode);
    }
}
