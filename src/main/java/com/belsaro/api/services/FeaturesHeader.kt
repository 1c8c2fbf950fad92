package com.belsaro.api.services

import android.util.Base64

import com.google.gson.Gson

import org.json.JSONObject

object FeaturesHeader {

    /** Value of the Belsaro-Features header: the feature flags as JSON, URL-safe Base64 without line breaks. */
    @JvmStatic
    fun encodeFeatures(): String {
        // Gson serializes fields, so every private flag is included.
        val features = Gson().toJson(FeatureFlags())
        val bytes = JSONObject(features).toString().toByteArray(Charsets.UTF_8)
        // NO_WRAP keeps the value on one line, since a header cannot contain line breaks; URL_SAFE
        // swaps '+' and '/' for '-' and '_'.
        val encoded = Base64.encode(bytes, Base64.NO_WRAP or Base64.URL_SAFE)
        return String(encoded, Charsets.UTF_8).trim()
    }
}
