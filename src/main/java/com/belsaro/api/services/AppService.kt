/*
 * Declares three Retrofit endpoints under /link/v1: a token request posting an ActionRequest, and
 * two GETs that fetch a customization and a plugin's client config by id. The leading slash
 * resolves each path against the host root, so any path in the base URL is ignored.
 */
package com.belsaro.api.services

import com.belsaro.api.analytics.ActionRequest
import com.belsaro.api.model.ClientConfig
import com.belsaro.api.model.AuthResponse
import com.belsaro.api.model.ConfigResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Every call sends the Belsaro-Features header; its default is rebuilt from FeatureFlags on each
 * call unless the caller passes a value.
 */
interface AppService {
    @POST("/link/v1/users/actions")
    fun getToken(@Body request: ActionRequest,
                 @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()): Call<AuthResponse>

    /**
     * A slash inside customizationId is percent-encoded, so the id stays one path segment.
     */
    @GET("/link/v1/customizations/{customizationId}")
    fun getCustomization(@Path("customizationId") customizationId: String,
                         @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()): Call<ConfigResponse>

    @GET("/link/v1/plugins/{pluginKey}")
    fun getClient(@Path("pluginKey") pluginKey: String,
                  @Header("Belsaro-Features") features: String = FeaturesHeader.encodeFeatures()): Call<ClientConfig>
}
