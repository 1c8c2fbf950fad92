/*
 * Describes one allocation to a bank account, with amount and percent limits as AllocationDetails
 * and with removal flags.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class PayAllocation(
    @SerializedName("id") val id: String,
    @SerializedName("bank_account") val bankAccount: BankAccount,
    @SerializedName("amount_details") val amountDetails: AllocationDetails?,
    @SerializedName("percent_details") val percentDetails: AllocationDetails?,
    @SerializedName("is_removed") val isRemoved: Boolean?,
    @SerializedName("can_be_removed") val canBeRemoved: Boolean?
) {
    /**
     * The original allocations stay null unless the JSON supplies them, and as strings they keep
     * the server's exact text.
     */
    @SerializedName("original_amount_allocation")
    val originalAmountAllocation: String? = null

    @SerializedName("original_percent_allocation")
    val originalPercentAllocation: String? = null
}
