/*
 * Raised when a rejected token's exp claim is at or before now.
 */
package com.belsaro.auth

class TokenExpiredException : Exception()
