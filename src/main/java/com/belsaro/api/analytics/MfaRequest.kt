/*
 * Gson omits a null code by default; mfa_type is required.
 */
package com.belsaro.api.analytics

import com.google.gson.annotations.SerializedName

class MfaRequest(
    @SerializedName("code") val code: String?,
    @SerializedName("mfa_type") val mfaType: String
)
