/*
 * Immutable value holding a message plus an optional hint and an optional error string.
 */
package com.belsaro.viewmodel

data class MfaScreenModel(val message: String, val hint: String?, val error: String?)
