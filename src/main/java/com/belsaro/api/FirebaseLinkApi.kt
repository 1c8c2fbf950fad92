/*
 * Fetches the app configuration over Retrofit through a shared, replaceable instance. It is built
 * the same way as the feedback client but logs full bodies. getAppConfig enqueues the request and
 * sends the response through checkResult.
 */
package com.belsaro.api

import android.util.Log
import com.belsaro.Belsaro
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

internal class FirebaseLinkApi {

   val service: FirebaseService

    companion object {
        @JvmField
        var instance = FirebaseLinkApi()

    }

    init {
        val httpClient = OkHttpClient.Builder().readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS).connectTimeout(120, TimeUnit.SECONDS)
        val loggingInterceptor = HttpLoggingInterceptor()
// set your desired log level
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
// add logging as last interceptor
        httpClient.addInterceptor(loggingInterceptor)
        val client: OkHttpClient = httpClient.build()
        val retrofit = Retrofit.Builder()
            .baseUrl(Belsaro.instance.config.serviceHost ?: "https://link-config.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
        service = retrofit.create(FirebaseService::class.java)
    }
    fun getAppConfig(  onSuccess: (Any) -> Unit,
                       onError: ((Throwable) -> Unit)? = null,) {

        val callback = object: Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A 2xx with an empty body calls the no-op lambda, so neither onSuccess nor
                // onError fires.
                checkResult<Any>(response, onSuccess, onSuccessEmptyBody = {}, onError = onError)
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                // Network failures before any HTTP response go straight to onError, unlogged.
                onError?.invoke(t)
            }

        }

        service.getAppConfig().enqueue(callback)

    }

    private fun <T> checkResult(
        response: Response<T>?,
        onSuccess: (T) -> Unit,
        onSuccessEmptyBody: () -> Unit,
        onError : ((Throwable) -> Unit)? = null
    ) {
        // A rejection from ResponseChecker, or an exception thrown inside onSuccess, is logged
        // under this tag and passed to onError; with no onError it ends at the log.
        try {
            ResponseChecker.checkResponse(response)
            val body = response?.body()

            if (body != null) {
                onSuccess(body)
            } else {
                onSuccessEmptyBody()
            }
        } catch (e: Exception) {
            Log.e("FirebaseLinkApi", "throw exception: $e")
            onError?.invoke(e)
        }
    }
}
