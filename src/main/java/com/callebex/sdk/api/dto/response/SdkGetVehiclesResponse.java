/*
 * Response body holding the "vehicleList" array as RestVehicle objects; the field is null if the
 * JSON lacks that key.
 */
package com.callebex.sdk.api.dto.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.dto.rest.RestVehicle;

import java.util.List;

public class SdkGetVehiclesResponse {

    @Expose
    @SerializedName("vehicleList")
    private List<RestVehicle> vehicles;

    public List<RestVehicle> getVehicles() {
        return vehicles;
    }
}
