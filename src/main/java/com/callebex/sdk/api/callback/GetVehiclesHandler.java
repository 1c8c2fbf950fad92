/*
 * Hands the vehicle list to onVehicles, substituting a new empty ArrayList when the response or
 * its list is null. As a result, implementations always receive a non-null list, and this step
 * never raises an error.
 */
package com.callebex.sdk.api.callback;

import com.callebex.sdk.api.dto.response.SdkGetVehiclesResponse;
import com.callebex.sdk.api.dto.rest.RestVehicle;
import com.callebex.sdk.api.error.ApiException;

import java.util.ArrayList;
import java.util.List;

public abstract class GetVehiclesHandler<E> extends ResponseHandler<SdkGetVehiclesResponse, E>
{
    protected GetVehiclesHandler()
    {

    }

    @Override
    public void onSuccess(SdkGetVehiclesResponse result) throws ApiException
    {
        if (result != null && result.getVehicles() != null)
        {
            this.onVehicles(result.getVehicles());
        }
        else
        {
            this.onVehicles(new ArrayList<>());
        }
    }

    public abstract void onVehicles(List<RestVehicle> vehicles);
}
