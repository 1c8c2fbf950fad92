/*
 * Holds the token and user that authentication returns under result.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class AuthResponse(@SerializedName("result") val result: Token) {
    class Token(
        @SerializedName("token") var token: String?,
        @SerializedName("user") var user: String?
    ) {
        override fun toString(): String {
            return "TokenResponse(" +
                "token=$token"
        }

        /**
         * Builds the Authorization value as Bearer plus the token; a null token renders as the
         * text null.
         */
        fun bearerHeader(): String {
            return "Bearer $token"
        }
    }
}
