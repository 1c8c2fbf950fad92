/*
 * Lists the states a pay distribution can report, mapping each JSON string to a constant through
 * SerializedName; Gson gives null for a string that is not listed.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

/**
 * string repeats each constant's JSON name, so code can send or compare the raw value.
 */
enum class AccountStatus(val string: String) {
    @SerializedName("awaiting_user_action")
    USER_ACTION_REQUIRED("awaiting_user_action"),

    @SerializedName("awaiting_confirmation")
    AWAITING_CONFIRMATION("awaiting_confirmation"),

    @SerializedName("updating")
    UPDATING("updating"),

    @SerializedName("scanning")
    SCANNING("scanning"),

    @SerializedName("awaiting_connection")
    AWAITING_CONNECTION("awaiting_connection"),

    @SerializedName("error")
    ERROR("error"),

    @SerializedName("success")
    SUCCESS("success"),

    @SerializedName("update_scheduled")
    UPDATE_SCHEDULED("update_scheduled"),

    @SerializedName("idle")
    IDLE("idle")
}
