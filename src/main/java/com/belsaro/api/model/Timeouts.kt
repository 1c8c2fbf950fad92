/*
 * Holds two integer timeouts for a screen, each 0 when missing.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class Timeouts {
    @SerializedName("timeout1")
    var firstTimeout: Int = 0

    @SerializedName("timeout2")
    var secondTimeout: Int = 0
}
