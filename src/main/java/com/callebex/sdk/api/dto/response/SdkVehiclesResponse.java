/*
 * Response body in which Gson reads the "vehicleList" array into a list of the database package's
 * Vehicle type.
 */
package com.callebex.sdk.api.dto.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.database.Vehicle;

import java.util.List;

public class SdkVehiclesResponse {

    @Expose
    @SerializedName("vehicleList")
    private List<Vehicle> vehicles;

}
