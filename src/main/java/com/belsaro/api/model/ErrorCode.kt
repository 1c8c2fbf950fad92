/*
 * Holds a single error code string read from the code key.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class ErrorCode {
    @SerializedName("code")
    var code: String? = null
}
