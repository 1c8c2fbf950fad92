/*
 * Holds three flags, each fixed to true, that Gson serializes under the SerializedName keys to
 * build the Belsaro-Features value.
 */
package com.belsaro.api.services

import com.google.gson.annotations.SerializedName

 class FeatureFlags {
    @SerializedName("pay_distribution")
    private val payDistribution:Boolean = true
    @SerializedName("mfa_confirmation_url_sent_by_email")
    private val mfaConfirmationUrlSentByEmail:Boolean = true
    @SerializedName("pds_mfa")
    private val pdsMfa:Boolean = true
}
