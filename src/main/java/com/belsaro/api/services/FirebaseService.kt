/*
 * Two JSON requests relative to the base URL. submitFeedback posts an EmptyPayload to
 * employers.json and getAppConfig reads .json. Both leave the response untyped as Any.
 */
package com.belsaro.api.services

import com.belsaro.api.analytics.EmptyPayload

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

interface FirebaseService {

    @Headers(
        "Content-Type:application/json", "Accept:application/json"
    )
    @POST("employers.json")
    fun submitFeedback(@Body request: EmptyPayload): Call<Any>

    @Headers(
        "Content-Type:application/json", "Accept:application/json"
    )
    @GET(".json")
    fun getAppConfig(): Call<Any>
}
