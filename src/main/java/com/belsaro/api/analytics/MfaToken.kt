/*
 * Single field, sent or read as JSON "token".
 */
package com.belsaro.api.analytics

import com.google.gson.annotations.SerializedName

class MfaToken(@SerializedName("token") val token: String)
