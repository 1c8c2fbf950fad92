/*
 * Describes one allocation's value and its allowed minimum and maximum, all kept as strings, plus
 * primary flags.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class AllocationDetails constructor(
    @SerializedName("value") val value: String?,
    @SerializedName("min_value") val minValue: String?,
    @SerializedName("max_value") val maxValue: String?,
    @SerializedName("can_be_primary") val canBePrimary: Boolean?
) {
    /**
     * Private and read nowhere here; Gson still fills it from is_primary.
     */
    @SerializedName("is_primary")
    private val isPrimary: Boolean? = null

    @SerializedName("must_be_primary")
    val mustBePrimary: Boolean? = null
}
