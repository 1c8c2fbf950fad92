/*
 * Holds the rules for editing pay distribution: whether allocations may be added or edited, the
 * allocation limit, amount and percent bounds and precisions, and the current allocations.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class PayDistributionSettings {
    @SerializedName("allow_add_allocation")
    var allowAddAllocation: Boolean? = null

    @SerializedName("default_allocation_type")
    var defaultAllocationType: String? = null

    /**
     * A boxed Int, so an absent limit is null rather than 0.
     */
    @SerializedName("max_allocations")
    var maxAllocations: Int? = null

    @SerializedName("max_new_amount")
    var maxNewAmount: String? = null

    @SerializedName("min_new_amount")
    var minNewAmount: String? = null

    @SerializedName("max_new_percent")
    var maxNewPercent: String? = null

    @SerializedName("min_new_percent")
    var minNewPercent: String? = null

    @SerializedName("amount_precision")
    var amountPrecision: String? = null

    @SerializedName("percent_precision")
    var percentPrecision: String? = null

    @SerializedName("percent_remainder_required")
    var percentRemainderRequired: Boolean? = null

    /**
     * Unlike the nullable flags, these two default to false, because the no-argument constructor
     * runs their initialisers before Gson fills the keys that are present.
     */
    @SerializedName("allow_editing")
    var allowEditing: Boolean = false

    @SerializedName("suggested_allocations_calculated")
    var suggestedAllocationsCalculated: Boolean = false

    @SerializedName("allocations")
    var allocations: Array<PayAllocation>? = null
}
