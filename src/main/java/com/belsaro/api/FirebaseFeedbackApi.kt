/*
 * Sends feedback payloads over Retrofit through one shared instance. The init block builds an
 * OkHttp client with 120-second timeouts and basic logging, then a Gson-backed FirebaseService.
 * submitFeedback enqueues the call and sends the response through checkResult, which picks
 * onSuccess or onError.
 */
package com.belsaro.api

import android.util.Log
import com.belsaro.Belsaro
import com.belsaro.api.analytics.EmptyPayload
import com.belsaro.api.services.FirebaseService
import com.belsaro.auth.ResponseChecker
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class FirebaseFeedbackApi {

   val service: FirebaseService

    companion object {
        /**
         * Created when the class is first used, and init reads Belsaro.instance.config.serviceHost
         * at that point. That config must be ready by then, and later host changes are not picked
         * up.
         */
        val instance = FirebaseFeedbackApi()

    }

    init {
        val httpClient = OkHttpClient.Builder().readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS).connectTimeout(120, TimeUnit.SECONDS)
        val loggingInterceptor = HttpLoggingInterceptor()
// set your desired log level
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
// add logging as last interceptor
        httpClient.addInterceptor(loggingInterceptor)
        val client: OkHttpClient = httpClient.build()
        val retrofit = Retrofit.Builder()
            .baseUrl(Belsaro.instance.config.serviceHost ?: "https://feedback.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
        service = retrofit.create(FirebaseService::class.java)
    }
    fun submitFeedback(request: EmptyPayload, onSuccess: (Any) -> Unit,
                       onError: ((Throwable) -> Unit)? = null,) {

        val callback = object: Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // An empty 2xx body still counts as success and passes Unit to onSuccess.
                checkResult<Any>(response, onSuccess, onSuccessEmptyBody = { onSuccess(Unit) }, onError = onError)
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
              // Transport failures with no HTTP response skip checkResult and are not logged here;
              // with no onError they are dropped.
              onError?.invoke(t)
            }

        }

        service.submitFeedback(request).enqueue(callback)

    }

    /**
     * A response ResponseChecker rejects goes to onError; a 2xx with no body calls
     * onSuccessEmptyBody, which here passes Unit to onSuccess.
     */
    private fun <T> checkResult(
        response: Response<T>?,
        onSuccess: (T) -> Unit,
        onSuccessEmptyBody: () -> Unit,
        onError : ((Throwable) -> Unit)? = null
    ) {
        // The try also covers onSuccess and onSuccessEmptyBody, so an exception thrown by a
        // caller's callback is logged and passed to onError as well.
        try {
            ResponseChecker.checkResponse(response)
            val body = response?.body()

            if (body != null) {
                onSuccess(body)
            } else {
                onSuccessEmptyBody()
            }
        } catch (e: Exception) {
            Log.e("FirebaseFeedbackApi", "throw exception: $e")
            onError?.invoke(e)
        }
    }
}
