/*
 * Key as returned by the API, with its validity window, vehicle, current synthesis, virtual key
 * data and two argument strings. Gson fills it field by field, mapping "id" onto otaId. The
 * getters hand back those values unchanged, except that isSingleShotSecurity turns an absent flag
 * into false.
 */
package com.callebex.sdk.api.dto.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.DateTime;

public class RestKey {

    @Expose
    @SerializedName("id")
    private Long otaId;

    @Expose
    @SerializedName("extId")
    private String extId;

    @Expose
    @SerializedName("beginDate")
    private DateTime beginDate;

    @Expose
    @SerializedName("endDate")
    private DateTime endDate;

    @Expose
    @SerializedName("singleShotSecurity")
    private Boolean singleShotSecurity;

    @Expose
    @SerializedName("vehicle")
    private RestVehicle vehicle;

    @Expose
    @SerializedName("vehicleSynthesis")
    private RestVehicleSynthesis vehicleSynthesis;

    /**
     * A key carries both a list under "virtualKeys" and a single entry under "virtualKey"; each
     * has its own getter, and either may be null.
     */
    @Expose
    @SerializedName("virtualKeys")
    private List<RestVirtualKey> virtualKeys;

    @Expose
    @SerializedName("virtualKey")
    private RestVirtualKey virtualKey;

    /**
     * Primitive, so a key without "mileageLimit" reads as 0 instead of null.
     */
    @Expose
    @SerializedName("mileageLimit")
    private int mileageLimit;

    @Expose
    @SerializedName("keyArgs")
    private String keyArgs;

    @Expose
    @SerializedName("keySensitiveArgs")
    private String keySensitiveArgs;

    public DateTime getBeginDate() {
        return beginDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public RestVirtualKey getVirtualKey() {
        return virtualKey;
    }

    public Long getOtaId() {
        return otaId;
    }

    public String getExtId() {
        return extId;
    }

    public RestVehicle getVehicle() {
        return vehicle;
    }

    public String getKeyArgs() {
        return keyArgs;
    }

    public String getKeySensitiveArgs() {
        return keySensitiveArgs;
    }

    public RestVehicleSynthesis getVehicleSynthesis() {
        return this.vehicleSynthesis;
    }

    public List<RestVirtualKey> getVirtualKeys() {
        return virtualKeys;
    }

    public boolean isSingleShotSecurity() {
        // Checks for null before unboxing: a missing or null JSON value gives false, whereas
        // unboxing null directly would throw a NullPointerException.
        return this.singleShotSecurity == null ? false : this.singleShotSecurity;
    }
}
