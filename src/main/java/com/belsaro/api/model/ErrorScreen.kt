/*
 * Describes one error screen's texts and target screen, found by name in ScreensResponse.errors.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class ErrorScreen(
    @SerializedName("message") val message: String,
    @SerializedName("screen") val screen: String
) {
    /**
     * This JSON key is camelCase, unlike most of the models here.
     */
    @SerializedName("messageNoPassword")
    val messageNoPassword: String? = null

    @SerializedName("buttonText")
    val buttonText: String? = null

    @SerializedName("title")
    val title: String? = null

    @SerializedName("endsFlow")
    val endsFlow: Boolean? = null
}
