/*
 * Response body whose "keys" array Gson reads into a RestKey list; the getter returns that list as
 * stored, or null when the JSON lacks the key.
 */
package com.callebex.sdk.api.dto.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.api.dto.rest.RestKey;

import java.util.List;

public class SdkGetKeysResponse {

    @Expose
    @SerializedName("keys")
    private List<RestKey> keys;

    /**
     * @return the keys
     */
    public List<RestKey> getKeys() {
        return keys;
    }

    /**
     * @param keys the keys to set
     */
    public void setKeys(List<RestKey> keys) {
        this.keys = keys;
    }

}
