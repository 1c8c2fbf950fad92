/*
 * Holds the strings under supports_pd_config, null when the key is absent.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class PermissionsConfig {
    @SerializedName("supports_pd_config")
    var supportsPdConfig: Array<String>? = null
}
