/*
 * Reports pay distribution progress as an AccountStatus, with an error code and any pending user
 * action.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class PayDistributionState {
    @SerializedName("status")
    var status: AccountStatus? = null

    @SerializedName("error_code")
    var errorCode: String? = null

    @SerializedName("user_action")
    var userAction: UserAction? = null
}
