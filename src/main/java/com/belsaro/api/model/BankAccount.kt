/*
 * Describes the bank account an allocation pays into; Gson leaves any missing key null, even for
 * the non-null types.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class BankAccount(
    @SerializedName("bank_name") val bankName: String,
    @SerializedName("routing_number") val routingNumber: String,
    @SerializedName("account_number") val accountNumber: String,
    @SerializedName("account_type") val accountType: String,
    @SerializedName("is_new_bank") val isNewBank: Boolean?
)
