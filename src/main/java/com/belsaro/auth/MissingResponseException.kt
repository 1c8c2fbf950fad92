/*
 * Signals that there was no response object to check at all.
 */
package com.belsaro.auth

class MissingResponseException : Exception()
