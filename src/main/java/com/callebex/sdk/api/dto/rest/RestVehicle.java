/*
 * Vehicle as returned by the API: identity (id, extId, vin), description (brand, model, plate) and
 * an optional nested synthesis. Gson fills the fields by JSON name, and each getter returns its
 * field as received, so any value may be null when the response omits it.
 */
package com.callebex.sdk.api.dto.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Vehicle DTO returned by an API response.
 */
public class RestVehicle {

    @Expose
    @SerializedName("id")
    private Long id;

    @Expose
    @SerializedName("extId")
    private String extId;

    @Expose
    @SerializedName("brand")
    private String brand;

    @Expose
    @SerializedName("vin")
    private String vin;

    @Expose
    @SerializedName("model")
    private String model;

    @Expose
    @SerializedName("plate")
    private String plate;

    /**
     * Nested object; null when the response carries no "vehicleSynthesis".
     */
    @Expose
    @SerializedName("vehicleSynthesis")
    private RestVehicleSynthesis vehicleSynthesis;

    public String getVin() {
        return this.vin;
    }

    public Long getId() {
        return this.id;
    }

    public String getExtId() {
        return extId;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getPlate() {
        return plate;
    }

    public RestVehicleSynthesis getVehicleSynthesis() {
        return vehicleSynthesis;
    }

}
