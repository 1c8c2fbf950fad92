package com.belsaro.helpers

import com.belsaro.Belsaro
import com.belsaro.api.Api

fun trackEvent(
    name: String,
    linkItemId: String? = null,
    accountId: String? = null,
) {
    // Sends no extra properties, only the default fields.
    trackEventWithProperties(name, linkItemId, accountId, emptyMap())
}

fun trackEventWithProperties(
    name: String,
    linkItemId: String? = null,
    accountId: String? = null,
    props: Map<String, Any>
) {
    val api = Api.instance
    Belsaro.instance.config.onBelsaroResultListener.onUIEvent(
        name,
        mutableMapOf<String, Any?>(
            "userId" to api.userId,
            "deepLink" to isSingleLinkItemConfigured(),
            "linkItemId" to linkItemId,
            "accountId" to accountId
        ).apply {
            // Props are added after the defaults, so a props key such as "userId" overrides them;
            // null-valued entries are then dropped.
            putAll(props)
        }.filter { it.value != null }
    )
}
