/*
 * Carries one set of configuration values in which every field, the Boolean flags included, is
 * nullable; ConfigSource is another name for the same class.
 */
package com.belsaro.viewmodel

typealias ConfigSource = ConfigValues

class ConfigValues (
    val linkItems: Array<String>?,
    val excludeLinkItems: Array<String>?,
    val companyName: String?,
    val introSearchPlaceholder: String?,
    val showCategories: Boolean?,
    val excludeCategories: Array<String>?,
    val searchScreenTitle: String?,
    val searchScreenSubtitle: String?,
    val cantFindLinkItemTitle: String?,
    val payDistributionItemsOnly: Boolean?,
    val showBackToSearchButton: Boolean?,
    val backToSearchButtonTitle: String?,
    val exitButtonTitle: String?
)
