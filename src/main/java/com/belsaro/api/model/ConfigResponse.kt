/*
 * Wraps display settings under a body key: the logo, the company name, screen titles and button
 * labels, and which link items and categories to show or exclude.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class ConfigResponse {
    @SerializedName("body")
    var body: ConfigBody? = null

    /**
     * Every field is nullable and starts null, so a missing key stays null and callers must pick
     * their own defaults, the Boolean switches included.
     */
    class ConfigBody {
        @SerializedName("logo_url")
        var logoUrl: String? = null

        @SerializedName("link_items")
        var linkItems: Array<String>? = null

        @SerializedName("exclude_link_items")
        var excludeLinkItems: Array<String>? = null

        @SerializedName("company_name")
        var companyName: String? = null

        @SerializedName("intro_search_placeholder")
        var introSearchPlaceholder: String? = null

        @SerializedName("show_categories")
        var showCategories: Boolean? = null

        @SerializedName("exclude_categories")
        var excludeCategories: Array<String>? = null

        @SerializedName("search_screen_title")
        var searchScreenTitle: String? = null

        @SerializedName("search_screen_subtitle")
        var searchScreenSubtitle: String? = null

        @SerializedName("cant_find_link_item_title")
        var cantFindLinkItemTitle: String? = null

        /**
         * A nullable Boolean, so absent, true and false are three separate cases.
         */
        @SerializedName("pay_distribution_items_only")
        var payDistributionItemsOnly: Boolean? = null

        @SerializedName("show_back_to_search_button")
        var showBackToSearchButton: Boolean? = null

        @SerializedName("back_to_search_button_title")
        var backToSearchButtonTitle: String? = null

        @SerializedName("exit_button_title")
        var exitButtonTitle: String? = null
    }
}
