/*
 * The config string plus allocations, serialized as a JSON array of Allocation objects.
 */
package com.belsaro.api.analytics

import com.google.gson.annotations.SerializedName

class PayDistributionRequest(
    @SerializedName("config") val config: String,
    @SerializedName("allocations") val allocations: Array<Allocation>
)
