/*
 * Generic envelope read by Gson, where T is the per-call payload type such as
 * SdkCreateKeyResponse. Any block missing from the JSON stays null.
 */
package com.callebex.sdk.api.dto.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.dto.rest.RestServerError;
import com.callebex.sdk.api.dto.rest.RestServerInformation;

/**
 * Envelope of every API reply: the server's error block, its information block and the payload.
 */
public class SdkCommonResponse<T> {

    @Expose
    @SerializedName("serverError")
    private RestServerError serverError;

    @Expose
    @SerializedName("serverInformation")
    private RestServerInformation serverInformation;

    /**
     * Gson needs the full parameterized type to build T; without it the payload arrives as a
     * generic map.
     */
    @Expose
    @SerializedName("response")
    private T response;

    public RestServerError getServerError() {
        return serverError;
    }

    public RestServerInformation getServerInformation() {
        return serverInformation;
    }

    public T getResponse() {
        return response;
    }
}
