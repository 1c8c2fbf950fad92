/*
 * Singleton exception with no message or cause, matched by identity.
 */
package com.belsaro.helpers

object InvalidLinkItemsException : Exception()
