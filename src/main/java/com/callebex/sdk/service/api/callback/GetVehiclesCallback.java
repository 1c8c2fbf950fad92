package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaVehicle;

import java.util.List;

/**
 * Callback for the vehicle list request; errors arrive through ApiErrorCallback.
 */
public interface GetVehiclesCallback extends ApiErrorCallback
{
    /**
     * Method called upon the reception of the API response
     * @param vehicleList the vehicles returned by the API
     */
    void onGetVehicles(List<OtaVehicle> vehicleList);
}
