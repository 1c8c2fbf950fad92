/*
 * Builds one Retrofit client for the analytics service and sends identify, track and screen calls
 * asynchronously, each with a Basic authorization header. Each call's isProduction flag picks the
 * write key. Replies pass through ResponseChecker, and only a body that passes reaches onSuccess.
 * Any exception and any network failure is logged under the SegmentApi tag.
 */
package com.belsaro.api

import android.util.Base64
import android.util.Log
import com.belsaro.Belsaro
import com.belsaro.api.analytics.IdentifyRequest
import com.belsaro.api.analytics.ScreenRequest
import com.belsaro.api.analytics.TrackRequest
import com.belsaro.api.services.SegmentService
import com.belsaro.auth.ResponseChecker
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Sends identify, track and screen calls to the analytics service; production and development
 * traffic go to separate sources, told apart by the write key.
 */
internal class SegmentApi {

    val service: SegmentService

    companion object {
        /**
         * Built when the companion is first used, so Belsaro.instance.config must be ready by
         * then; the host is read only this once.
         */
        var instance = SegmentApi()

        /**
         * Selected by authorization() when isProduction is true, and the other key otherwise.
         */
        private const val PRODUCTION_WRITE_KEY = "link-sdk-android"
        private const val DEVELOPMENT_WRITE_KEY = "link-sdk-android-dev"
    }

    init {
        // All three timeouts are 120 seconds, so a stalled analytics call can wait two minutes
        // before onFailure.
        val client = OkHttpClient.Builder().readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS).connectTimeout(120, TimeUnit.SECONDS).build()
        // The configured service host is used when set; the fixed default applies only when it is
        // null.
        val retrofit = Retrofit.Builder()
            .baseUrl(Belsaro.instance.config.serviceHost ?: "https://analytics.example/v1/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
        service = retrofit.create(SegmentService::class.java)
    }

    fun identify(request: IdentifyRequest, onSuccess: (Any) -> Unit, isProduction: Boolean) {
        service.identify(authorization(isProduction), request).enqueue(callback(onSuccess))
    }

    fun track(request: TrackRequest, onSuccess: (Any) -> Unit, isProduction: Boolean) {
        service.track(authorization(isProduction), request).enqueue(callback(onSuccess))
    }

    fun screen(request: ScreenRequest, onSuccess: (Any) -> Unit, isProduction: Boolean) {
        service.screen(authorization(isProduction), request).enqueue(callback(onSuccess))
    }

    /**
     * Basic authentication with the write key as user name and an empty password.
     */
    private fun authorization(isProduction: Boolean): String {
        val writeKey = if (isProduction) PRODUCTION_WRITE_KEY else DEVELOPMENT_WRITE_KEY
        // NO_WRAP keeps the encoded credentials free of line breaks, so they form a valid single
        // header value.
        return "Basic " + Base64.encodeToString("$writeKey:".toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Analytics failures are only logged; they never reach the user.
     */
    private fun callback(onSuccess: (Any) -> Unit) = object : Callback<Any> {
        override fun onResponse(call: Call<Any>, response: Response<Any>) {
            try {
                ResponseChecker.checkResponse(response)
                // A successful reply with no body calls nothing.
                response.body()?.let(onSuccess)
            } catch (e: Exception) {
                Log.e("SegmentApi", "throw exception: $e")
            }
        }

        override fun onFailure(call: Call<Any>, t: Throwable) {
            Log.e("SegmentApi", "throw exception: $t")
        }
    }
}
