/*
 * Holds a connection's status and its error code string from JSON.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class Connection {
    @SerializedName("status")
    var status: ConnectionStatus? = null

    @SerializedName("error_code")
    var errorCode: String? = null
}
