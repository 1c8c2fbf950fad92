/*
 * Gson maps the JSON "key" object onto RestKey; the getter returns null when the reply has none.
 */
package com.callebex.sdk.api.dto.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.dto.rest.RestKey;

/**
 * Response that holds the updated key.
 */
public class SdkUpdateKeyResponse {

    @Expose
    @SerializedName("key")
    private RestKey key;

    public RestKey getKey() {
        return key;
    }
}
