/*
 * Wraps the JSON results array of accounts, null when the key is missing.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class AccountList {

    @SerializedName("results")
    var results: List<Account>? = null

}
