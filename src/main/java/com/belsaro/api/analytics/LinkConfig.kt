package com.belsaro.api.analytics

/**
 * The configuration snapshot sent with "Link Initialized".
 */
class LinkConfig(
    val apiHost: String,
    val companyName: String,
    val showBackToSearchButton: Boolean,
    val exitButtonTitle: String?,
    val backToSearchButtonTitle: String?,
    val cantFindButtonTitle: String?,
    val hasAction: Boolean,
    val doNotRemovePlaidBranding: Boolean,
    val disableLinkBalances: Boolean,
    val hasUserToken: Boolean,
    val hasCustomizationId: Boolean
)
