package com.belsaro.api.analytics

/**
 * One search result as reported to analytics: link item id, error code, status and account id.
 */
class AccountStatus(
    val id: String?,
    val code: String?,
    val status: String?,
    val accountId: String?
)
