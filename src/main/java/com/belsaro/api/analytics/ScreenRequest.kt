/*
 * Screen call body: a named screen with its properties and client context.
 */
package com.belsaro.api.analytics

class ScreenRequest(
    val userId: String?,
    val anonymousId: String,
    val name: String,
    val properties: EventProperties,
    val context: ClientContext
)
