/*
 * Splits a JWT on dots and returns its second segment, the payload, Base64-decoded with the
 * URL-safe flag into a string; an UnsupportedEncodingException leaves it empty.
 */
package com.belsaro.helpers

import android.util.Base64

import java.io.UnsupportedEncodingException

object TokenDecoder {
    fun decodePayload(JWTEncoded: String): String {
        var result = ""
        try {
            val split = JWTEncoded.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val bytes = Base64.decode(split[1], Base64.URL_SAFE)
            result = String(bytes)
        } catch (e: UnsupportedEncodingException) {
        }
        return result
    }
}
