/*
 * Request body pairing a key id with vehicle syntheses, which Gson writes as "id" and "syntheses";
 * both values come only from setters called after the no-argument constructor.
 */
package com.callebex.sdk.api.dto.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.dto.rest.RestSynthesis;

import java.util.List;

public class SdkSendSynthesisRequest {

    /**
     * OtaKey id.
     */
    @Expose
    @SerializedName("id")
    private Long otaKeyId;

    /**
     * Vehicle syntheses.
     */
    @Expose
    @SerializedName("syntheses")
    private List<RestSynthesis> vehicleSynthesisList;

    /**
     * Each field stays null until its setter is called.
     */
    public void setVehicleSynthesisList(List<RestSynthesis> vehicleSynthesisList) {
        this.vehicleSynthesisList = vehicleSynthesisList;
    }

    public void setOtaKeyId(Long otaKeyId) {
        this.otaKeyId = otaKeyId;
    }
}
