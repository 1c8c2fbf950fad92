/*
 * Gson uses the @SerializedName values, so the Kotlin names can change without altering the JSON.
 */
package com.belsaro.api.analytics

import com.google.gson.annotations.SerializedName

/**
 * Body of POST users/actions; "register" with the plugin's client creates a user.
 */
class ActionRequest(
    @SerializedName("action") val action: String,
    @SerializedName("payload") val payload: Payload
) {
    /**
     * Nested object under "payload" with a single "client" field.
     */
    class Payload(@SerializedName("client") val client: String)
}
