/*
 * Holds the MFA type and message inside a user action's data.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class MfaData {
    @SerializedName("mfa_type")
    var mfaType: String? = null

    @SerializedName("mfa_message")
    var mfaMessage: String? = null
}
