/*
 * Holds one account as Gson reads it from JSON, each field keyed by its SerializedName, with the
 * pay distribution state, suggested settings and connection nested as their own model types.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class Account {
    @SerializedName("id")
    val id: String? = null

    @SerializedName("user")
    var user: String? = null

    @SerializedName("data_partner")
    var dataPartner: String? = null

    @SerializedName("mfa_type")
    var mfaType: String? = null

    @SerializedName("mfa_message")
    var mfaMessage: String? = null

    @SerializedName("pay_distribution")
    var payDistribution: PayDistributionState? = null

    @SerializedName("suggested_pay_distribution")
    var suggestedPayDistribution: PayDistributionSettings? = null

    @SerializedName("connection")
    var connection: Connection? = null

    @SerializedName("was_connected")
    var wasConnected: Boolean? = null
}
