/*
 * Stateless singleton exception with no message, matched by identity.
 */
package com.belsaro.helpers

object AuthFailures : Exception()
