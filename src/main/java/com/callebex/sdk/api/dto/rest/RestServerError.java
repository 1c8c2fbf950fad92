/*
 * Error body from the API server, parsed by Gson; its numeric code is turned into an ApiCode only
 * when getApiCode is called.
 */
package com.callebex.sdk.api.dto.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.service.api.enumerator.ApiCode;

/**
 * Representation of a JSON API server error.
 */
public class RestServerError {

    /**
     * The code defaults to 999 and the message to an empty string, so a body missing either key
     * still yields a non-null value.
     */
    @Expose
    @SerializedName("error")
    private int errorCode = 999;

    @Expose
    @SerializedName("disconnectDevice")
    private boolean disconnectDevice;

    @Expose
    private boolean authenticated;

    @Expose
    @SerializedName("message")
    private String message = "";

    public ApiCode getApiCode() {
        return ApiCode.valueOf(errorCode);
    }

    public String getMessage() {
        return message;
    }

    public boolean isDisconnectDevice() {
        return disconnectDevice;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
