/*
 * Keeps the JSON "time" string exactly as read; the getter returns it unparsed, so the caller
 * decodes the hex.
 */
package com.callebex.sdk.api.dto.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response that holds the secured time for the vehicle module, as hex.
 */
public class SdkRtcTimeResponse {

    @Expose
    @SerializedName("time")
    private String time;

    public String getTime() {
        return time;
    }
}
