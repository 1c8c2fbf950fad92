/*
 * Turns a Retrofit response into either a normal return or an exception. The error body is read
 * once and parsed as an ErrorCode. A token_not_valid code overrides every other check and always
 * throws. It picks TokenExpiredException or AuthFailures by comparing the bearer token's exp claim
 * with the current time. Only after that are a null response and a status outside 200..299
 * reported.
 */
package com.belsaro.auth

import com.belsaro.api.model.ErrorCode
import com.belsaro.helpers.AuthFailures
import com.belsaro.helpers.TokenDecoder
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import retrofit2.Response

object ResponseChecker {
    fun <T> checkResponse(response: Response<T>?) {
        // The body can be read only once, so the string is kept here and reused for
        // ApiHttpException below.
        val errorBody = response?.errorBody()?.string()
        var errorCode: ErrorCode? = null
        try {
            errorCode = Gson().fromJson(errorBody ?: "{}", ErrorCode::class.java)
        } catch (_: Throwable) {
            // a body that cannot be parsed carries no error code
        }
        if (errorCode?.code == "token_not_valid") {
            val header =
                response?.raw()?.request()?.header("Authorization")?.split(" ")?.last()
            if (header != null) {
                val exp: Long? = try {
                    GsonBuilder().create().fromJson(TokenDecoder.decodePayload(header), JsonObject::class.java).get("exp")?.asLong
                } catch (_: Throwable) {
                    null
                }
                if (exp == null) {
                    throw AuthFailures
                }
                val now = System.currentTimeMillis()
                val nowSeconds = now.div(1000)
                // For example, with exp 1000 and now 1000500 ms, nowSeconds is 1000, so the token
                // counts as expired.
                if (nowSeconds >= exp) {
                    throw TokenExpiredException()
                }
                throw AuthFailures
            }
            throw AuthFailures
        }
        if (response == null) {
            throw MissingResponseException()
        } else if (response.code() !in 200..299) {
            throw ApiHttpException(code = response.code(), body = errorBody)
        }
    }
}
