/*
 * GPS fix from an API response with latitude, longitude and two capture dates; the Float fields
 * stay null when absent.
 */
package com.callebex.sdk.api.dto.rest;

import com.google.gson.annotations.Expose;

import org.joda.time.DateTime;

public class RestGpsCoordinates {

    @Expose
    private Float latitude;

    @Expose
    private Float longitude;

    @Expose
    private DateTime initialCaptureDate;

    @Expose
    private DateTime lastCaptureDate;

    /**
     * @return the lastCaptureDate
     */
    public DateTime getCaptureDate() {
        // Returns the latest capture date; initialCaptureDate is not returned by any getter.
        return lastCaptureDate;
    }

    /**
     * @return the latitude
     */
    public Float getLatitude() {
        return latitude;
    }

    /**
     * @return the longitude
     */
    public Float getLongitude() {
        return longitude;
    }
}
