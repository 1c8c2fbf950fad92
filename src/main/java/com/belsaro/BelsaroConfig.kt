/*
 * Holds the SDK settings that the nested Builder assembles. The Builder collects credentials,
 * callbacks and optional UI values; build fills in the default API host, packs the UI values into
 * a ConfigValues passed as source, and each UI property then takes the source value or its own
 * fallback when the config is constructed. Most UI properties have internal setters, so SDK code
 * can change them after construction. companyName is resolved on every read instead of once.
 */
package com.belsaro

import com.belsaro.viewmodel.ConfigValues

class BelsaroConfig(
    val pluginKey: String,
    apiHost: String,
    userToken: String?,
    val payDistributionConfig: String?,
    val onBelsaroResultListener: Belsaro.BelsaroResultListener,
    val onCantFindLinkItemClicked: ((String) -> Unit)?,
    val payDistributionUpdateFlow: Boolean,
    val customizationId: String?,
    val source: ConfigValues
) {
    val apiHost: String
    /**
     * Mutable, unlike apiHost, so the token can be replaced after the config is built.
     */
    var userToken: String?
    /** Root URL that stands in for the fixed remote app config, feedback, analytics and media hosts; null keeps those hosts. A host or test points it at a stand-in. */
    var serviceHost: String? = null

    init {
        this.apiHost = apiHost
        this.userToken = userToken
    }

    /**
     * Property initializers read source once, at construction. Example:
     * Builder.linkItems(arrayOf()) stores null, so this becomes an empty array.
     */
    var linkItems: Array<String> = source.linkItems ?: emptyArray()
        internal set
    var excludeLinkItems: Array<String> = source.excludeLinkItems ?: emptyArray()
        internal set

    /**
     * Order on each read: a name set through the internal setter, then source.companyName, then
     * defaultCompanyName. With no builder name and defaultCompanyName set to "X", this returns "X"
     * until the setter is used.
     */
    var companyName: String
        get() = overriddenCompanyName ?: source.companyName ?: defaultCompanyName
        /**
         * The setter takes a non-null String, so once set, the override can be replaced but not
         * cleared back to the fallbacks.
         */
        internal set(value) {
            overriddenCompanyName = value
        }
    private var overriddenCompanyName: String? = null
    /**
     * Public and mutable; it is used only when neither the override nor source supplies a name.
     */
    var defaultCompanyName: String = ""
    var introSearchPlaceholder: String = source.introSearchPlaceholder ?: "Find and link your employer"
        internal set
    var showCategories: Boolean = source.showCategories ?: true
        internal set
    var excludeCategories: Array<String> = source.excludeCategories ?: emptyArray()
        internal set
    var searchScreenTitle: String = source.searchScreenTitle ?: "Search for your income source"
        internal set
    var searchScreenSubtitle: String = source.searchScreenSubtitle ?: "Find your employer, gig platform, or payroll provider."
        internal set
    /**
     * Declared nullable but starts non-null thanks to the fallback; it can only become null
     * through the internal setter.
     */
    var cantFindLinkItemTitle: String? = source.cantFindLinkItemTitle ?: "Can't find your company"
        internal set
    var payDistributionItemsOnly: Boolean = source.payDistributionItemsOnly ?: false
        internal set
    var showBackToSearchButton: Boolean = source.showBackToSearchButton ?: true
        internal set
    /**
     * This title and exitButtonTitle have no fallback, so they stay null when the builder leaves
     * them unset.
     */
    var backToSearchButtonTitle: String? = source.backToSearchButtonTitle
        internal set
    var exitButtonTitle: String? = source.exitButtonTitle
        internal set

    class Builder {
        /**
         * If loginWith is never called, build passes this initial value unchanged.
         */
        private var pluginKey: String = ""
        private var apiHost: String? = null
        private var userToken: String? = null
        private var payDistributionConfig: String? = null
        /**
         * Defaults to true, unlike the nullable UI flags, which fall through to BelsaroConfig's own
         * defaults.
         */
        private var payDistributionUpdateFlow: Boolean = true
        private var onCantFindLinkItemClicked: ((String) -> Unit)? = null
        /**
         * build reads this, so it throws UninitializedPropertyAccessException unless
         * setCallbackListener was called first.
         */
        private lateinit var onBelsaroResultListener: Belsaro.BelsaroResultListener
        private var customizationId: String? = null
        private var linkItems: Array<String>? = null
        private var excludeLinkItems: Array<String>? = null
        private var companyName: String? = null
        private var introSearchPlaceholder: String? = null
        private var showCategories: Boolean? = null
        private var excludeCategories: Array<String>? = null
        private var searchScreenTitle: String? = null
        private var searchScreenSubtitle: String? = null
        private var cantFindLinkItemTitle: String? = null
        private var payDistributionItemsOnly: Boolean? = null
        private var showBackToSearchButton: Boolean? = null
        private var backToSearchButtonTitle: String? = null
        private var exitButtonTitle: String? = null

        /**
         * Each call overwrites all three values, so omitting apiHost on a later call resets it to
         * null and build falls back to the default host.
         */
        fun loginWith(pluginKey: String, apiHost: String? = null, userToken: String? = null) = apply {
            this.pluginKey = pluginKey
            this.apiHost = apiHost
            this.userToken = userToken
        }

        fun linkItems(linkItems: Array<String>?) = apply {
            // A null or empty array is stored as null, which BelsaroConfig turns into emptyArray(),
            // so both mean no restriction.
            this.linkItems = if (linkItems.isNullOrEmpty()) null else linkItems
        }

        /**
         * Unlike linkItems, an empty array is stored as is; both cases still end up empty in
         * BelsaroConfig.
         */
        fun excludeLinkItems(value: Array<String>) = apply {
            this.excludeLinkItems = value
        }

        fun payDistributionConfig(payDistributionConfig: String?) = apply {
            this.payDistributionConfig = payDistributionConfig
        }

        fun payDistributionItemsOnly(payDistributionItemsOnly: Boolean?) = apply {
            // Passing null stores false rather than null, giving the same result as the
            // BelsaroConfig fallback.
            this.payDistributionItemsOnly = payDistributionItemsOnly ?: false
        }

        fun companyName(companyName: String) = apply {
            this.companyName = companyName
        }

        fun exitButtonTitle(exitButtonTitle: String) = apply {
            this.exitButtonTitle = exitButtonTitle
        }

        fun backToSearchButtonTitle(backToSearchButtonTitle: String) = apply {
            this.backToSearchButtonTitle = backToSearchButtonTitle
        }

        fun cantFindLinkItemTitle(value: String) = apply {
            this.cantFindLinkItemTitle = value
        }

        fun introSearchPlaceholder(value: String) = apply {
            this.introSearchPlaceholder = value
        }

        fun searchScreenTitle(value: String) = apply {
            this.searchScreenTitle = value
        }

        fun searchScreenSubtitle(value: String) = apply {
            this.searchScreenSubtitle = value
        }

        fun showCategories(value: Boolean) = apply {
            this.showCategories = value
        }

        fun excludeCategories(value: Array<String>) = apply {
            this.excludeCategories = value
        }

        fun payDistributionUpdateFlow(value: Boolean) = apply {
            this.payDistributionUpdateFlow = value
        }

        /**
         * Nullable, so passing null removes a handler set earlier.
         */
        fun onCantFindLinkItemClicked(value: ((String) -> Unit)?) = apply {
            this.onCantFindLinkItemClicked = value
        }

        fun showBackToSearchButton(value: Boolean) = apply {
            this.showBackToSearchButton = value
        }

        /**
         * Goes straight to the constructor rather than through ConfigValues.
         */
        fun customizationId(value: String) = apply {
            this.customizationId = value
        }

        fun setCallbackListener(onBelsaroResultListener: Belsaro.BelsaroResultListener) =
            apply {
                this.onBelsaroResultListener = onBelsaroResultListener
            }

        /**
         * Every call creates a new config from the builder's current state, so one builder can
         * produce several configs. Unset UI values go into ConfigValues as null, and BelsaroConfig
         * then applies its own fallbacks.
         */
        fun build() =
            BelsaroConfig(
                pluginKey = pluginKey,
                apiHost = apiHost ?: "https://api.sdk-vendor.example/v1/",
                userToken = userToken,
                payDistributionConfig = payDistributionConfig,
                onBelsaroResultListener = onBelsaroResultListener,
                onCantFindLinkItemClicked = onCantFindLinkItemClicked,
                payDistributionUpdateFlow = payDistributionUpdateFlow,
                customizationId = customizationId,
                source =
                    ConfigValues(
                        linkItems = linkItems,
                        excludeLinkItems = excludeLinkItems,
                        companyName = companyName,
                        introSearchPlaceholder = introSearchPlaceholder,
                        showCategories = showCategories,
                        excludeCategories = excludeCategories,
                        searchScreenTitle = searchScreenTitle,
                        searchScreenSubtitle = searchScreenSubtitle,
                        cantFindLinkItemTitle = cantFindLinkItemTitle,
                        payDistributionItemsOnly = payDistributionItemsOnly,
                        showBackToSearchButton = showBackToSearchButton,
                        backToSearchButtonTitle = backToSearchButtonTitle,
                        exitButtonTitle = exitButtonTitle
                    )
            )
    }
}
