/*
 * Messageless singleton exception; catch sites can compare it by identity.
 */
package com.belsaro.helpers

object InvalidLinkError : Exception()
