/*
 * Maps the connection states in JSON, the MFA steps among them, to constants; a string that is not
 * listed parses to null, and string repeats each JSON name.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

enum class ConnectionStatus(val string: String) {
    @SerializedName("error")
    ERROR("error"),

    @SerializedName("awaiting_mfa")
    AWAITING_MFA("awaiting_mfa"),

    @SerializedName("submitting_mfa")
    SUBMITTING_MFA("submitting_mfa"),

    @SerializedName("connected")
    CONNECTED("connected"),

    @SerializedName("pending")
    PENDING("pending"),

    @SerializedName("authenticating")
    AUTHENTICATING("authenticating")
}
