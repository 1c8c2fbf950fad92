/*
 * Carries the HTTP status and raw error body of a non-2xx response.
 */
package com.belsaro.auth

class ApiHttpException(val code: Int, val body: String?) : Exception()
