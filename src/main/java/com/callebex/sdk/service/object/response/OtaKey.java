/*
 * Mutable client-side view of a key: server and external ids, begin and end DateTime, enabled and
 * in-use flags, two argument strings and the linked OtaVehicle. The accessors are plain reads and
 * writes with no checks, so object fields may be null until filled, and nothing enforces that
 * beginDate comes before endDate.
 */
package com.callebex.sdk.service.object.response;

import org.joda.time.DateTime;

/**
 * A key as handed to the client: its ids, validity period, state and vehicle.
 */
public class OtaKey {

    /**
     * Boxed Long, so an unset id reads as null rather than 0.
     */
    private Long otaId;
    private String extId;
    private DateTime beginDate;
    private DateTime endDate;
    /**
     * Primitive flags read false until set, so an unfilled key looks disabled and unused.
     */
    private boolean enabled;
    private boolean isUsed;
    /**
     * The two argument strings are independent; setting one leaves the other unchanged.
     */
    private String keyArgs;
    private String keySensitiveArgs;
    private OtaVehicle vehicle;

    public Long getOtaId() {
        return otaId;
    }

    public void setOtaId(Long otaId) {
        this.otaId = otaId;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public DateTime getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(DateTime beginDate) {
        this.beginDate = beginDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isUsed() {
        return isUsed;
    }

    public void setIsUsed(boolean isUsed) {
        this.isUsed = isUsed;
    }

    public String getKeyArgs() {
        return keyArgs;
    }

    public void setKeyArgs(String keyArgs) {
        this.keyArgs = keyArgs;
    }

    public String getKeySensitiveArgs() {
        return keySensitiveArgs;
    }

    public void setKeySensitiveArgs(String keySensitiveArgs) {
        this.keySensitiveArgs = keySensitiveArgs;
    }

    public OtaVehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(OtaVehicle vehicle) {
        this.vehicle = vehicle;
    }
}
