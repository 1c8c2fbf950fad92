/*
 * Posts analytics payloads to the identify, track and screen paths, each relative to the base URL.
 * Authorization is non-null here, so every caller must supply it.
 */
package com.belsaro.api.services

import com.belsaro.api.analytics.IdentifyRequest
import com.belsaro.api.analytics.ScreenRequest
import com.belsaro.api.analytics.TrackRequest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface SegmentService {
    /**
     * Each response is typed Any. As with any Retrofit Call, nothing is sent until execute or
     * enqueue runs.
     */
    @Headers(
        "Content-Type:application/json", "Accept:application/json"
    )
    @POST("identify")
    fun identify(
        @Header("Authorization") authorization: String,
        @Body request: IdentifyRequest
    ): Call<Any>

    @Headers(
        "Content-Type:application/json", "Accept:application/json"
    )
    @POST("track")
    fun track(
        @Header("Authorization") authorization: String,
        @Body request: TrackRequest
    ): Call<Any>

    @Headers(
        "Content-Type:application/json", "Accept:application/json"
    )
    @POST("screen")
    fun screen(
        @Header("Authorization") authorization: String,
        @Body request: ScreenRequest
    ): Call<Any>

}
