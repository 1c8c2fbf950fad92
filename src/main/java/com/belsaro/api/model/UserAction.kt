/*
 * Describes a pending user action by id and type, with its MFA details under data.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class UserAction {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("data")
    var data: MfaData? = null
}
