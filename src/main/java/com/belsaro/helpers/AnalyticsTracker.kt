/*
 * Sends analytics identify, screen and track calls through SegmentApi. Each call carries an
 * anonymous id kept in the app's private preferences, the last identified user id, client library
 * and OS info, and properties for that event. Each screen or track call starts from fresh base
 * properties built from the global Belsaro config and this tracker's public fields. It then copies
 * in only the fields that event type uses from the caller's properties. The tracker remembers the
 * last screen, so screen events and the link-closed event can report their origin, and calling
 * identifyUser lets later events carry the user id.
 */
package com.belsaro.helpers

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import com.belsaro.Belsaro
import com.belsaro.api.SegmentApi
import com.belsaro.api.analytics.ClientContext
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.analytics.IdentifyRequest
import com.belsaro.api.analytics.LibraryInfo
import com.belsaro.api.analytics.LinkConfig
import com.belsaro.api.analytics.OsInfo
import com.belsaro.api.analytics.ScreenRequest
import com.belsaro.api.analytics.TrackRequest
import com.belsaro.viewmodel.LinkRequest
import java.util.UUID

/**
 * State such as userId and currentScreen lives on each instance, so trackers built on different
 * activities do not share origin or user id. The anonymous id is the exception, because it is
 * shared through preferences.
 */
internal class AnalyticsTracker(private val activity: AppCompatActivity) {
    /**
     * The "Default" preferences file is the same for every activity of the app, so every tracker
     * reads the same stored anonymous id.
     */
    private val preferences = this.activity.getSharedPreferences("Default", Context.MODE_PRIVATE)
    // Anonymous id, generated once and persisted in preferences.
    private val anonymousId = this.preferences.getString("anonGuid", null)
        ?.takeIf { it.isNotBlank() }
        ?: UUID.randomUUID().toString().also {
            // A missing or blank stored id leads to a new random UUID. It is written with apply(),
            // which commits in the background, while the in-memory value is used at once.
            this.preferences.edit().apply {
                putString("anonGuid", it)
                apply()
            }
        }

    var userName: String? = null
    /**
     * Not read by getEnvironment; its only use here is as the button value of the LINK_CLOSED
     * event.
     */
    var environment: String? = null
    /**
     * Set only by identifyUser with a non-blank id and null until then, so earlier screen and
     * track requests carry only the anonymous id.
     */
    private var userId: String? = null
    /**
     * Sent as "" in the base properties when null; many event types then overwrite it with the
     * caller's accountId, which may itself be null.
     */
    var accountId: String? = null
    /**
     * Name string of the last screen passed to trackScreen, read as origin by the next screen
     * event and by LINK_CLOSED.
     */
    private var currentScreen: String? = null
    var sessionInfo: LinkRequest? = null
    var pluginId: String? = null

    fun identifyUser(userId: String?) {
        // The request carries the given id even when it is null or blank, but only a non-blank id
        // replaces the stored one. For example, identifyUser("u1") then identifyUser(null) still
        // tags later events with "u1". The empty lambda ignores the result here and in trackScreen
        // and trackEvent.
        SegmentApi.instance.identify(
            IdentifyRequest(userId, this.anonymousId, buildClientContext()),
            {},
            isProductionHost()
        )
        if (!userId.isNullOrBlank()) {
            this.userId = userId
        }
    }
    /**
     * Building the screen properties also advances currentScreen, so tracking the same screen
     * twice records that screen as its own origin on the second call.
     */
    fun trackScreen(screen: ScreenEvents, properties: EventProperties?) {
        SegmentApi.instance.screen(
            ScreenRequest(this.userId, this.anonymousId, screen.string, this.buildScreenProperties(screen, properties), buildClientContext()),
            {},
            isProductionHost()
        )
    }
    /**
     * Track events never change currentScreen; the event name sent is the enum's string.
     */
    fun trackEvent(event: TrackEvents, properties: EventProperties?) {
        SegmentApi.instance.track(
            TrackRequest(this.userId, this.anonymousId, event.string, this.buildTrackProperties(event, properties), buildClientContext()),
            {},
            isProductionHost()
        )
    }

    companion object {
        /**
         * The library version is a fixed string; the OS version is the device's Android release
         * string.
         */
        private fun buildClientContext(): ClientContext {
            return ClientContext(LibraryInfo(version = "3.3.0"), OsInfo(version = Build.VERSION.RELEASE))
        }
        /**
         * Snapshot of the link UI config, attached only to LINK_INIT. It records whether a
         * cant-find callback, a user token or a customization id is set, not their values, and
         * sends two flags as constant false.
         */
        private fun buildConfigProperties(): LinkConfig {
            val belsaroConfig = Belsaro.instance.config
            return LinkConfig(
                apiHost = belsaroConfig.apiHost,
                companyName = belsaroConfig.companyName,
                showBackToSearchButton = belsaroConfig.showBackToSearchButton,
                exitButtonTitle = belsaroConfig.exitButtonTitle,
                backToSearchButtonTitle = belsaroConfig.backToSearchButtonTitle,
                cantFindButtonTitle = belsaroConfig.cantFindLinkItemTitle,
                hasAction = belsaroConfig.onCantFindLinkItemClicked != null,
                doNotRemovePlaidBranding = false,
                disableLinkBalances = false,
                hasUserToken = !belsaroConfig.userToken.isNullOrBlank(),
                hasCustomizationId =  belsaroConfig.customizationId != null
            )
        }
        /**
         * Only a host containing "sandbox" gives "sandbox". Any other host, including one
         * containing "develop", reports "prod".
         */
        private fun getEnvironment(): String {
            return if (Belsaro.instance.config.apiHost.contains("sandbox")) "sandbox" else "prod"
        }
        /**
         * Only a host containing "develop" gives false. Sandbox and prod hosts both give true.
         */
        private fun isProductionHost(): Boolean {
            return !Belsaro.instance.config.apiHost.contains("develop")
        }
    }

    /**
     * A new object is built per call, so fields set for one event never carry into the next.
     * linkItems is sent only when the configured list is non-empty, and an empty list becomes
     * null. hasAllocationConfig is true for any non-blank allocation config string.
     */
    private fun buildBaseProperties(): EventProperties {
        val belsaroConfig = Belsaro.instance.config
        return EventProperties(
            pluginKey = belsaroConfig.pluginKey,
            accountId = this.accountId  ?: "",
            userName = this.userName,
            environment = getEnvironment(),
            linkItems = if (belsaroConfig.linkItems != null && belsaroConfig.linkItems!!.isNotEmpty()) belsaroConfig.linkItems else null,
            payDistributionOnly = belsaroConfig.payDistributionItemsOnly,
            payDistributionUpdate = belsaroConfig.payDistributionUpdateFlow,
            hasAllocationConfig = !belsaroConfig.payDistributionConfig.isNullOrBlank(),
            hasLinkItems = belsaroConfig.linkItems?.size == 1
        )
    }
    private fun buildScreenProperties(events: ScreenEvents, properties: EventProperties?): EventProperties {
        val eventProperties = this.buildBaseProperties()
        // Origin must be read before currentScreen is overwritten, or every screen would report
        // itself as origin. Example: LOGIN_OPEN then LOADER_OPEN gives the loader event the login
        // screen string as origin; the first screen ever tracked has a null origin.
        eventProperties.origin = this.currentScreen
        this.currentScreen = events.string

        // Each branch copies only the fields its screen uses. A null properties argument sets them
        // all to null, and accountId then becomes null rather than the base "". Screens without a
        // branch send the base properties only, though currentScreen has still advanced.
        when (events) {
            ScreenEvents.LOGIN_OPEN -> {
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
                eventProperties.errorCode = properties?.errorCode
                eventProperties.errorMessage = properties?.errorMessage
                eventProperties.hintPresent = properties?.hintPresent
            }
            ScreenEvents.LOADER_OPEN -> {
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
            }
            ScreenEvents.CONNECTION_SUCCESS_OPEN -> {
                eventProperties.type = properties?.type
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
            }
            ScreenEvents.ACCOUNT_STATUS_OPEN, ScreenEvents.REMOVED_CONNECTION_OPENED -> {
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
            }
            ScreenEvents.ACCOUNT_ERROR_OPEN -> {
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
                eventProperties.connectionStatus = properties?.connectionStatus
                eventProperties.connectionErrorCode = properties?.connectionErrorCode
                eventProperties.payDistributionStatus = properties?.payDistributionStatus
                eventProperties.payDistributionErrorCode = properties?.payDistributionErrorCode
                eventProperties.frontendError = properties?.frontendError
                eventProperties.errorTitle = properties?.errorTitle
                eventProperties.errorMessage = properties?.errorMessage
            }
            ScreenEvents.PD_REVIEW_OPENED -> {
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
                eventProperties.showEdit = properties?.showEdit
                eventProperties.defaultSplit = properties?.defaultSplit
                eventProperties.splits = properties?.splits
            }
            ScreenEvents.PD_EDIT_SCREEN_OPENED -> {
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
                eventProperties.allowAddBank = properties?.allowAddBank
                eventProperties.defaultSplit = properties?.defaultSplit
                eventProperties.splits = properties?.splits
            }
            ScreenEvents.ADD_BANK_SCREEN_OPENED -> {
                eventProperties.isAdd = properties?.isAdd
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
            }
            ScreenEvents.MFA_OPENED -> {
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
            }
            ScreenEvents.ERROR_OPENED -> {
                eventProperties.errorType = properties?.errorType
                eventProperties.errorMessage = properties?.errorMessage
            }
            else -> return eventProperties
        }
        return eventProperties
    }
    private fun buildTrackProperties(event: TrackEvents, properties: EventProperties?): EventProperties {
        val eventProperties = this.buildBaseProperties()
        // LINK_INIT ignores the caller's properties and attaches the config snapshot instead.
        // Events without a branch send the base properties only.
        when (event) {
            TrackEvents.LINK_INIT -> {
                eventProperties.linkProperties = buildConfigProperties()
            }
            TrackEvents.SEARCH_FETCHED -> {
                // Replaces the config-derived linkItems with the list the caller passes, which may
                // be null.
                eventProperties.linkItems = properties?.linkItems
                eventProperties.term = properties?.term
                eventProperties.loadingTime = properties?.loadingTime
            }
            TrackEvents.SEARCH_TERM_UPDATED -> {
                eventProperties.term = properties?.term
            }
            TrackEvents.LINK_ITEM_CLICKED -> {
                eventProperties.term = properties?.term
                eventProperties.linkItem = properties?.linkItem
                eventProperties.rank = properties?.rank
            }
            TrackEvents.ACCOUNT_CREATED -> {
                eventProperties.accountId = properties?.accountId
            }
            TrackEvents.USER_CREATED, TrackEvents.USER_TOKEN_EXPIRED -> {
                eventProperties.userId = properties?.userId
            }
            TrackEvents.LINK_CLOSED -> {
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
                // button takes the tracker's environment field and origin the last screen sent
                // through trackScreen, not values from properties.
                eventProperties.button = this.environment
                eventProperties.origin = this.currentScreen
            }
            TrackEvents.BACK_TO_SEARCH_CLICK,
            TrackEvents.UPDATE_PAY_ALLOCATION_CLICK,
            TrackEvents.REVOKE_ACCESS_CLICK,
            TrackEvents.UPDATE_CONNECTION_CLICK -> {
                eventProperties.screen = properties?.screen
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
            }
            TrackEvents.MISINFORMED_OPENED,
            TrackEvents.LOGIN_SUBMITTED,
            TrackEvents.REVOKE_ACCESS_CONFIRM_CLICK,
            TrackEvents.RESET_PASSWORD_CLICK,
            TrackEvents.LEGAL_TERMS_CLICK,
            TrackEvents.OPEN_ALLOCATION_ACTIONS,
            TrackEvents.EDIT_PD_CLICK,
            TrackEvents.ADD_BANK_CLICKED -> {
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
            }
            TrackEvents.SWITCH_ALLOCATION_TYPE_CLICK -> {
                eventProperties.allocationType = properties?.allocationType
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
            }
            TrackEvents.MISINFORMED_CLICKED,
            TrackEvents.PICK_ALLOCATION_ACTION -> {
                eventProperties.action = properties?.action
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
            }
            TrackEvents.PD_ERROR_SHOWN -> {
                eventProperties.message = properties?.message
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
            }
            TrackEvents.PD_CONFIRM_CLICK -> {
                eventProperties.error = properties?.error
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
            }
            TrackEvents.ADD_BANK_CONFIRM_CLICKED -> {
                eventProperties.isAdd = properties?.isAdd
                eventProperties.linkItem = properties?.linkItem
                eventProperties.accountId = properties?.accountId
            }
            else -> return eventProperties
        }
        return eventProperties
    }
}
