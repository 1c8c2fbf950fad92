/*
 * Wraps one config string under the JSON name "config".
 */
package com.belsaro.api.analytics

import com.google.gson.annotations.SerializedName

class PayDistributionConfig(@SerializedName("config") val config: String)
