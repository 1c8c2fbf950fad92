/*
 * Gson request body for a key, built from an OtaKeyRequest whose ten values the constructor
 * copies, with the synthesis list attached afterwards through its setter. @Expose marks each field
 * for Gson and @SerializedName sets its JSON name, so otaId is written as "id" and
 * vehicleSynthesisList as "syntheses".
 */
package com.callebex.sdk.api.dto.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.dto.rest.RestSynthesis;
import com.callebex.sdk.service.object.request.OtaKeyRequest;

import java.util.List;

import org.joda.time.DateTime;

public class SdkKeyRequest {

    /**
     * Stays null when the source has no id, as every field does when the constructor is given
     * null.
     */
    @Expose
    @SerializedName("id")
    private Long otaId;

    @Expose
    @SerializedName("extId")
    private String extId;

    @Expose
    @SerializedName("vehicleId")
    private Long vehicleId;

    @Expose
    @SerializedName("vehicleExtId")
    private String vehicleExtId;

    @Expose
    @SerializedName("beginDate")
    private DateTime beginDate;

    @Expose
    @SerializedName("endDate")
    private DateTime endDate;

    @Expose
    @SerializedName("security")
    private String security;

    @Expose
    @SerializedName("singleShotSecurity")
    private Boolean singleShotSecurity;

    @Expose
    @SerializedName("tokenNbr")
    private Integer tokenNbr;

    @Expose
    @SerializedName("enableNow")
    private Boolean enableNow;

    @Expose
    @SerializedName("syntheses")
    private List<RestSynthesis> vehicleSynthesisList;

    public SdkKeyRequest(OtaKeyRequest otaKeyRequest) {
        // A null source leaves every field null, giving an empty request instead of a
        // NullPointerException.
        if (otaKeyRequest == null) {
            return;
        }

        this.beginDate = otaKeyRequest.getBeginDate();
        this.endDate = otaKeyRequest.getEndDate();
        this.extId = otaKeyRequest.getExtId();
        this.otaId = otaKeyRequest.getOtaId();
        this.vehicleExtId = otaKeyRequest.getVehicleExtId();
        this.vehicleId = otaKeyRequest.getVehicleId();
        this.enableNow = otaKeyRequest.isEnableNow();
        this.security = otaKeyRequest.getSecurity();
        this.tokenNbr = otaKeyRequest.getTokenNbr();
        this.singleShotSecurity = otaKeyRequest.isSingleShotSecurity();
    }

    /**
     * The constructor never fills this list, so callers that need syntheses in the body must call
     * this before serializing.
     */
    public void setVehicleSynthesisList(List<RestSynthesis> vehicleSynthesisList) {
        this.vehicleSynthesisList = vehicleSynthesisList;
    }

    public String getExtId() {
        return extId;
    }

    public Long getOtaId() {
        return otaId;
    }
}
