/*
 * Forwards UI events to the host's onUIEvent listener, adding the user id and whether exactly one
 * link item is configured.
 */
package com.belsaro.helpers

import com.belsaro.Belsaro
import com.belsaro.api.Api

/**
 * Reports the SDK's UI events to the host's onUIEvent; the activity keeps one instance.
 */
class BiTracker {
fun trackEvent(
    name: String,
    linkItemId: String? = null,
    accountId: String? = null,
) {
    track(name, linkItemId, accountId, emptyMap())
}

companion object {
fun track(
    name: String,
    linkItemId: String? = null,
    accountId: String? = null,
    props: Map<String, Any?> = emptyMap()
) {
    val api = Api.instance
    Belsaro.instance.config.onBelsaroResultListener.onUIEvent(
        name,
        mutableMapOf<String, Any?>(
            "userId" to api.userId,
            "deepLink" to AccountUtils.isSingleLinkItemConfigured(),
            "linkItemId" to linkItemId,
            "accountId" to accountId
        ).apply {
            // Extra props are added last, so they overwrite any base key with the same name; every
            // null-valued entry, from either source, is then dropped.
            putAll(props)
        }.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
    )
}
}
}
