/*
 * Keeps one process-wide SDK object that holds the host's configuration, swaps in fresh API
 * clients and opens the SDK's main screen. Hosts call init before startSDK or anything that reads
 * config, because config is lateinit and isMultipleCustomPartners reads it. close finishes
 * presentedActivity only if one has been stored. Results reach the host through the nested
 * listener interface.
 */
package com.belsaro

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.belsaro.api.Api
import com.belsaro.api.FirebaseLinkApi
import com.belsaro.api.SegmentApi
import com.belsaro.helpers.AnalyticsTracker
import com.belsaro.helpers.BiTracker

class Belsaro private constructor() {
    companion object {
        const val version = "3.3.0"
        private var belsaro: Belsaro? = null
        val instance: Belsaro
            get() {
                // Created on first read; every later read returns the same object.
                belsaro?.let { return it }
                return Belsaro().also {
                    belsaro = it
                }
            }
    }

    lateinit var config: BelsaroConfig

    internal var segment: AnalyticsTracker? = null
    internal var publicBi: BiTracker? = null
    internal var context: Context? = null

    internal var presentedActivity: Activity? = null

    internal val isMultipleCustomPartners: Boolean
        get() {
            // True only for two or more link items, so an empty list (no restriction) or a single
            // item both give false.
            return config.linkItems.count() > 1
        }

    fun init(config: BelsaroConfig) {
        this.config = config

        // Each init call replaces all three API singletons with new instances.
        Api.instance = Api()
        FirebaseLinkApi.instance = FirebaseLinkApi()
        SegmentApi.instance = SegmentApi()
    }

    fun startSDK(context: Context) {
        with(BelsaroMainActivity) {
            context.startActivity(Intent(context, BelsaroMainActivity::class.java))
        }
        this.context = context
    }

    fun close() {
        presentedActivity?.finish()
    }

    interface BelsaroResultListener {
        fun onAccountCreated(accountId: String, userId: String, linkItemId: String) {}

        fun onAccountConnected(accountId: String, userId: String, linkItemId: String) {}

        fun onAccountError(accountId: String, userId: String, linkItemId: String) {}

        fun onAccountUpdated(accountId: String, userId: String, linkItemId: String) {}

        fun onAccountRemoved(accountId: String, userId: String, linkItemId: String) {}

        fun onPayDistributionSuccess(accountId: String, userId: String, linkItemId: String) {}

        fun onPayDistributionError(accountId: String, userId: String, linkItemId: String) {}

        /**
         * The only callback without a default body, so every listener has to implement it.
         */
        fun onTokenExpired(handler: (userToken: String) -> Unit)

        fun onUIEvent(name: String, properties: Map<String, Any>) {}

        fun onClose() {}

        fun onUserCreated(userToken: String, userId: String) {}

        fun onError(error: BelsaroErrorType) {}
    }
}
