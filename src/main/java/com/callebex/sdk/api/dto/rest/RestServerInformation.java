/*
 * Gson-bound value object for the server information block; getServerTime is the only access, and
 * nothing here writes the field after deserialization.
 */
package com.callebex.sdk.api.dto.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Representation of the JSON server information block.
 */
public class RestServerInformation {

    /**
     * Server clock in milliseconds; 0 when the server sent none.
     */
    @Expose
    @SerializedName("serverTime")
    private long serverTime;

    public long getServerTime() {
        return serverTime;
    }
}
