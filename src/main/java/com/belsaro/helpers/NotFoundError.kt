/*
 * Singleton exception object carrying no message, compared by identity.
 */
package com.belsaro.helpers

object NotFoundError : Exception()
