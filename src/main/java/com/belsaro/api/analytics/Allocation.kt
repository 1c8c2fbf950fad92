package com.belsaro.api.analytics

import com.belsaro.api.model.BankAccount
import com.google.gson.annotations.SerializedName

/**
 * accountId is the allocation's id; value is a number or "remainder".
 */
class Allocation(
    @SerializedName("id") val accountId: String,
    @SerializedName("bank_account") val bankAccount: BankAccount,
    @SerializedName("allocation_type") val allocationType: String,
    @SerializedName("value") val value: String
)
