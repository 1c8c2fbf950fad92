/*
 * Identify call body; userId may be null, but anonymousId is not nullable.
 */
package com.belsaro.api.analytics

class IdentifyRequest(
    val userId: String?,
    val anonymousId: String,
    val context: ClientContext
)
