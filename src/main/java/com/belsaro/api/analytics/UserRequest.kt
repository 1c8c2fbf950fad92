package com.belsaro.api.analytics

import com.google.gson.annotations.SerializedName

/**
 * Body of POST/PUT accounts: session is the user id, code the link item id, categories the
 * client's permissions.
 */
class UserRequest(
    @SerializedName("user") val session: String,
    @SerializedName("credentials") val credentials: Map<String, String>,
    @SerializedName("data_partner") val code: String,
    @SerializedName("permissions") val categories: Array<String>,
    @SerializedName("pay_distribution_config") val payDistributionConfig: String?
)
