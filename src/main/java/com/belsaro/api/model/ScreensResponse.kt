/*
 * Groups error screens and timeout pairs by key; permissions stays untyped, so Gson reads its
 * numbers as Double.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class ScreensResponse {

    @SerializedName("errors")
    var errors: Map<String, ErrorScreen>? = null

    @SerializedName("permissions")
    var permissions: Map<String, Any>? = null

    @SerializedName("screens")
    var screens: Map<String, Timeouts>? = null
}
