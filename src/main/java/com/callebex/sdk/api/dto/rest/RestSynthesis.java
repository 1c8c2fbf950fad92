package com.callebex.sdk.api.dto.rest;

import com.google.gson.annotations.Expose;

import org.joda.time.DateTime;

/**
 * DTO For Action Sent By BLE Or Api To The Cloud.
 */
public class RestSynthesis {

    /**
     * The raw BLE synthesis.
     */
    @Expose
    private String rawSynthesis;

    /**
     * Event rolling ID.
     */
    @Expose
    private int eventRollingId;

    /**
     * The gps latitude.
     */
    @Expose
    private float gpsLatitude;

    /**
     * The gps longitude.
     */
    @Expose
    private float gpsLongitude;

    /**
     * The gps accuracy.
     */
    @Expose
    private float gpsAccuracy;

    /**
     * The gps capture date.
     */
    @Expose
    private DateTime gpsCaptureDate;

    /**
     * Boolean indicating if the synthesis was captured with BLE or with API.
     */
    @Expose
    private boolean isBleCaptured;

    /**
     * The operation code.
     */
    @Expose
    private String operationCode;

    /**
     * The operation state.
     */
    @Expose
    private String operationState;

    /**
     * The operation action.
     */
    @Expose
    private String action;

    /**
     * The operation result.
     */
    @Expose
    private String result;

    /**
     * Set the raw BLE synthesis
     * 
     * @param rawSynthesis
     *            the raw BLE synthesis.
     */
    public void setRawSynthesis(String rawSynthesis) {
        this.rawSynthesis = rawSynthesis;
    }

    /**
     * Set the event rolling ID
     * 
     * @param eventRollingId
     *            The event rolling ID.
     */
    public void setEventRollingId(int eventRollingId) {
        this.eventRollingId = eventRollingId;
    }

    /**
     * Set the GPS latitude.
     * 
     * @param gpsLatitude
     *            The GPS latitude.
     */
    public void setGpsLatitude(float gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    /**
     * Set the GPS longitude.
     * 
     * @param gpsLongitude
     *            The GPS longitude.
     */
    public void setGpsLongitude(float gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    /**
     * Set the GPS accuracy.
     * 
     * @param gpsAccuracy
     *            The GPS accuracy.
     */
    public void setGpsAccuracy(float gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    /**
     * Set the GPS capture date.
     * 
     * @param gpsCaptureDate
     *            The GPS capture date.
     */
    public void setGpsCaptureDate(DateTime gpsCaptureDate) {
        this.gpsCaptureDate = gpsCaptureDate;
    }

    /**
     * Set the isBleCaptured flag.
     * 
     * @param isBleCaptured
     *            the isBleCaptured flag.
     */
    public void setIsBleCaptured(boolean isBleCaptured) {
        // The setter keeps the "is" prefix so that it matches the field name.
        this.isBleCaptured = isBleCaptured;
    }

    /**
     * Set the operation Code.
     * 
     * @param operationCode
     *            The operation Code.
     */
    public void setOperationCode(String operationCode) {
        this.operationCode = operationCode;
    }

    /**
     * Set the operation state.
     * 
     * @param operationState
     *            The operation state.
     */
    public void setOperationState(String operationState) {
        this.operationState = operationState;
    }

    /**
     * Set the action.
     * 
     * @param action
     *            the action.
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Set the result.
     * 
     * @param result
     *            the result.
     */
    public void setResult(String result) {
        this.result = result;
    }

}
