/*
 * The token field is marked @Expose, so a Gson built with excludeFieldsWithoutExposeAnnotation
 * still fills it.
 */
package com.callebex.sdk.api.dto.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response that holds the API token of the opened session.
 */
public class SdkAuthenticateResponse {

    @Expose
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
