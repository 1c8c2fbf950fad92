/*
 * Holds the client identifier, the company name and the permission strings from a client
 * configuration response.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class ClientConfig {
    @SerializedName("client")
    var client: String? = null

    @SerializedName("company_name")
    var companyName: String? = null

    @SerializedName("permissions")
    var permissions: Array<String>? = null
}
