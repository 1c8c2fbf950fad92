/*
 * Track call body: a named event with its properties and client context.
 */
package com.belsaro.api.analytics

class TrackRequest(
    val userId: String?,
    val anonymousId: String,
    val event: String,
    val properties: EventProperties,
    val context: ClientContext
)
