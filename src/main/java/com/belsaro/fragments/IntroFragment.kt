/*
 * IntroFragment is the first screen of the linking flow. It shows a search entry, a list of
 * previously connected partners and a few animations, and it navigates onward from there.
 * onViewCreated binds view models scoped to the activity, then runs setupObservers either at once
 * or only after a customization request, when no client config is loaded yet. setupObservers
 * registers the LiveData observers, starts the API requests and can jump straight to a partner or
 * to the list when the intro is skipped. A Handler re-polls accounts every 10 seconds while any
 * item is still pending or updating, and onDestroyView clears it; every navigation first checks
 * that this fragment is still the current destination.
 */
package com.belsaro.fragments

import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.FragmentNavigatorExtras
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DiffUtil
import androidx.transition.TransitionInflater
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.adapters.ConnectionsAdapter.ConnectionDiffCallback
import com.belsaro.adapters.DataPartnersAdapter
import com.belsaro.api.Api
import com.belsaro.api.model.AccountStatus
import com.belsaro.api.model.ConnectionStatus
import com.belsaro.api.model.ErrorScreen
import com.belsaro.components.MyConnections
import com.belsaro.components.SwitchingDots
import com.belsaro.helpers.AccountUtils
import com.belsaro.helpers.BiTracker
import com.belsaro.helpers.Event
import com.belsaro.helpers.FlagUrlProvider
import com.belsaro.helpers.InterpolatorHelper
import com.belsaro.helpers.NavigationHelper
import com.belsaro.helpers.PartnerLogoHelper
import com.belsaro.helpers.ScreenEvents
import com.belsaro.viewmodel.AccountModel
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.LinkItemsError
import com.belsaro.viewmodel.LinkItemsSuccess
import com.belsaro.viewmodel.PdConfigResult
import com.belsaro.viewmodel.PdConfigValidator
import com.belsaro.viewmodel.SdkCustomizationError
import com.belsaro.viewmodel.SdkCustomizationSuccess
import com.belsaro.viewmodel.InternalErrorModel
import com.belsaro.viewmodel.LinkRequest
import com.belsaro.viewmodel.ListViewModel

internal class IntroFragment : Fragment() {
    /**
     * These view models come from the activity's ViewModelProvider, so they are the same instances
     * the other fragments of that activity see.
     */
    private lateinit var appModel: AppModel
    private lateinit var accountModel: AccountModel
    private lateinit var internalErrorModel: InternalErrorModel
    private lateinit var listModel: ListViewModel
    /**
     * Holds the last full list from resultItems; scheduleAccountRefresh reads it, so before the
     * first emission it is null and polling does nothing.
     */
    private var items: List<DataPartnersAdapter.PartnerItem>? = null
    /**
     * Created on the thread that builds the fragment and uses that thread's looper; it only
     * carries the delayed polling runnables.
     */
    private val refreshHandler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Set before the view is returned, so the shared-element transition applies when this
        // screen is entered.
        sharedElementEnterTransition = TransitionInflater.from(requireContext())
            .inflateTransition(R.transition.arg_change_image_transform)
        return inflater.inflate(R.layout.arg_fragment_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.setTranslationZ(view, 1.0f)
        // Kept invisible until setupObservers runs, and it stays invisible when shouldSkipIntro is
        // true, because the fragment then moves straight on.
        view.visibility = View.INVISIBLE
        appModel = ViewModelProvider(requireActivity()).get(AppModel::class.java)
        accountModel = ViewModelProvider(requireActivity()).get(AccountModel::class.java)
        internalErrorModel =
            ViewModelProvider(requireActivity()).get(InternalErrorModel::class.java)
        listModel = ViewModelProvider(requireActivity()).get(ListViewModel::class.java)

        requireView().findViewById<AppCompatImageView>(R.id.introCloseButton)
            .setOnClickListener {
                Belsaro.instance.segment?.environment = "x"
                // Finishes the host activity, closing the whole flow rather than just this
                // fragment.
                activity?.finish()
            }

        // Both error streams go through onInternalError, which consumes each Event at most once.
        appModel.errorEvent.observe(viewLifecycleOwner, Observer(::onInternalError))
        listModel.errors.observe(viewLifecycleOwner, Observer(::onInternalError))

        val disposeCallback = { setupObservers() }
        // Customization is only fetched when no client config is loaded yet
        val customId = Belsaro.instance.config.customizationId?.takeIf { appModel.clientConfig == null }
        // On this branch setupObservers is reached only through the callback handed to
        // SdkCustomizationSuccess, so the view stays hidden until that object invokes it.
        if (customId != null) {
            Api.instance.getSdkCustomization(
                customId,
                SdkCustomizationSuccess(appModel, disposeCallback),
                SdkCustomizationError(appModel)
            )
        } else {
            disposeCallback.invoke()
        }
    }

    /**
     * True when a single link item is configured or there are multiple custom partners; then the
     * intro is neither made visible nor tracked, and setupObservers routes onward.
     */
    private val shouldSkipIntro: Boolean
        get() {
            return AccountUtils.isSingleLinkItemConfigured() ||
                    Belsaro.instance.isMultipleCustomPartners
        }

    /**
     * Polling loop: if any known item is PENDING or has an UPDATING, SCANNING or
     * AWAITING_CONNECTION sub-status, accounts are fetched and this method reposts itself after
     * 10000 ms. For example, one PENDING item keeps the loop alive, and once resultItems reports
     * every item as connected the next run stops.
     */
    private fun scheduleAccountRefresh() {
        val items = items?.filter {
            it.status == ConnectionStatus.PENDING ||
                    it.subStatus == AccountStatus.UPDATING ||
                    it.subStatus == AccountStatus.SCANNING ||
                    it.subStatus == AccountStatus.AWAITING_CONNECTION
        }
        // Null (no list yet) or an empty filter result ends the loop, because nothing is reposted.
        if (!items.isNullOrEmpty()) {
            listModel.fetchAccounts({ accountModel.postStatus(it) }, true)
            // Queued refreshes are removed when the fragment's view is destroyed.
            refreshHandler.postDelayed({ scheduleAccountRefresh() }, 10000)
        }
    }

    /**
     * Observers and clicks can fire after navigation has left this screen; checking the
     * destination keeps those late callbacks from navigating from somewhere else.
     */
    private val isOnIntroDestination: Boolean
        get() {
            return findNavController().currentDestination?.id == R.id.introFragment
        }

    private fun resetDots() {
        val consentOptionsView: SwitchingDots = requireView().findViewById(R.id.consentOptions)
        // Also passed to MyConnections as a callback and run in onStop, so the dots start fresh
        // each time.
        consentOptionsView.refreshDots()
    }

    override fun onStop() {
        resetDots()
        super.onStop()
    }

    private fun setupObservers() {
        if (!shouldSkipIntro) {
            // Only shown now that customization, if any, has been applied.
            requireView().visibility = View.VISIBLE
        }

        val placeholderTextView = requireView().findViewById<TextView>(R.id.hintTextView)
        placeholderTextView.text = Belsaro.instance.config.introSearchPlaceholder

        val searchEditText = requireView().findViewById<AppCompatEditText>(R.id.searchEditTextIntro)
        // Clearing the previous search and the selected account means the list opens in its
        // default state.
        searchEditText.setOnClickListener {
            listModel.clearSearch()
            listModel.selectedAccountId = null
            // Construct the fragment extras.
            val extras = FragmentNavigatorExtras(
                requireView().findViewById<AppCompatImageView>(R.id.introLogoImageView) to
                        "linkLogoPlaceholder",
                requireView().findViewById<View>(R.id.searchLayout) to
                        "linkIntroSearchButton",
                requireView().findViewById<TextView>(R.id.emptyListPlaceholder) to
                        "moneySubtitleHolder",
                requireView().findViewById<TextView>(R.id.emptyListPlaceholder2) to
                        "moneyTitleHolder"
            )
            // Four views are mapped to transition names in the extras, and the bundle carries
            // isFromIntro = true.
            if (isOnIntroDestination) {
                findNavController().navigate(
                    R.id.listFragment, bundleOf(Pair("isFromIntro", true)),
                    null, extras
                )
            }
        }

        // Keeps a partner only if its first account with a matching dataPartner id has
        // wasConnected set, or if its status is AWAITING_MFA. For example, a partner with no
        // account and status PENDING is dropped from the connections view.
        listModel.resultItems.observe(viewLifecycleOwner, { itemList ->
            val connectionsView = requireView().findViewById<MyConnections>(R.id.introConnections)
            val accountsResponse = listModel.accountsResponse?.results
            val filteredItems = itemList.filter {
                val account = accountsResponse?.filter { account ->
                    account.dataPartner == it.dataPartner.id
                }?.firstOrNull()
                (account?.wasConnected == true || it.status == ConnectionStatus.AWAITING_MFA)
            }
            val adapter = connectionsView.connectionsAdapter
            if (adapter != null) {
                // The diff is computed against the adapter's current list before that list is
                // cleared; afterwards both lists would be identical.
                val diffResult =
                    DiffUtil.calculateDiff(ConnectionDiffCallback(filteredItems, adapter.items))
                adapter.items.clear()
                adapter.items.addAll(filteredItems)
                diffResult.dispatchUpdatesTo(adapter)
            }
            connectionsView.connectionsAdapter?.notifyDataSetChanged()
            // The heading is visible only while at least one connection is listed.
            if ((connectionsView.connectionsAdapter?.itemCount ?: 0) > 0) {
                connectionsView.findViewById<AppCompatTextView>(R.id.connectionsHeading)
                    .visibility = View.VISIBLE
            } else {
                connectionsView.findViewById<AppCompatTextView>(R.id.connectionsHeading)
                    .visibility = View.GONE
            }
            // The unfiltered list is stored, so polling considers every partner, not only the ones
            // shown.
            items = itemList
        })
        listModel.completed.observe(viewLifecycleOwner, Observer {
            // With a single link item, each completion re-runs the search, which feeds the
            // searchResults observer registered below.
            if (AccountUtils.isSingleLinkItemConfigured()) {
                listModel.searchLinkItems()
            }
        })
        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, Observer {
            if (isOnIntroDestination) {
                // The event is consumed only while on this destination; otherwise it stays
                // unhandled for another observer.
                val showTokenExpire = it.getContentIfNotHandled()
                if (showTokenExpire == true) {
                    NavigationHelper.navigateReplace(
                        findNavController(),
                        R.id.tokenExpireFragment, null
                    )
                }
            }
        })

        appModel.finished.observe(viewLifecycleOwner, Observer {
            if (it) {
                // Accounts are re-fetched once the app model finishes; the flag is false when a
                // single link item is configured.
                listModel.fetchAccounts({ accountModel.postStatus(it) }, !AccountUtils.isSingleLinkItemConfigured())
            }
        })
        // Started once here; afterwards the loop keeps itself going.
        scheduleAccountRefresh()

        // The content slides up from 150 px below to its place in 300 ms, and fillAfter keeps the
        // end position; a separate animation fades it in from 0 to 1 over the same time.
        val anim: TranslateAnimation = TranslateAnimation(0.0f, 0.0f, 150.0f, 0.0f)
        anim.duration = 300
        anim.fillAfter = true
        anim.interpolator = InterpolatorHelper.ease
        requireView().findViewById<ConstraintLayout>(R.id.introContent).startAnimation(anim)
        requireView().findViewById<ConstraintLayout>(R.id.introContent).alpha = 0.0f
        val animator = requireView().findViewById<ConstraintLayout>(R.id.introContent)
            .animate()
            .alpha(1f)
        animator.duration = 300

        val dataPartners = Belsaro.instance.config.linkItems
        if (dataPartners.isNotEmpty()) {
            // The list's own size is passed along with it; for example, three configured ids send
            // 3, together with the literal 1 and both callback objects.
            Api.instance.getLinkItemsList(
                dataPartners,
                dataPartners.size,
                null,
                null,
                null,
                1,
                LinkItemsSuccess(appModel),
                LinkItemsError(appModel)
            )
        }
        val payConfig: String? = Belsaro.instance.config.payDistributionConfig
        // Validation is requested only for a non-blank config.
        if (!payConfig.isNullOrBlank()) {
            Api.instance
                .validatePdConfig(PdConfigValidator, PdConfigResult(appModel))
        }

        // The logo is reloaded on every slug change, not only the first.
        appModel.institutionSlug.observe(viewLifecycleOwner, Observer {
            val logoUrl = appModel.loadLogoUrl()
            PartnerLogoHelper.loadImageInto(
                logoUrl, requireView()
                    .findViewById<AppCompatImageView>(R.id.introLogoImageView), null, null
            )
        })
        appModel.loadPlugin(Belsaro.instance.config.pluginKey)

        requireView().findViewById<MyConnections>(R.id.introConnections)
            .setConnectionClick(::onClickCallback, ::resetDots)
        val textView = requireView().findViewById<TextView>(R.id.hintTextView)
        // The width comes from the system display metrics in raw pixels, not dp; a 540 px wide
        // screen gets 10 px of left padding.
        val width = Resources.getSystem().displayMetrics.widthPixels
        if (width < 600) {
            textView.setPadding(10, 0, 0, 0)
        }

        // set start position and animate hintText
        val hintTextView = requireView().findViewById<TextView>(R.id.hintTextView)
        hintTextView.alpha = 0f
        // The hint fades in and slides 50 px left over 500 ms, starting after a 500 ms delay; the
        // delay is set last, but it still applies because the animator starts on a later frame.
        requireView().findViewById<TextView>(R.id.hintTextView).animate().alpha(1f)
            .setDuration(500).translationX(-50f).startDelay = 500

        // On every searchResults emission, the first item whose partner id equals
        // config.linkItems[0] is opened through onClickCallback; the search itself starts right
        // away.
        if (AccountUtils.isSingleLinkItemConfigured()) {
            // show selected partner
            listModel.searchResults.observe(viewLifecycleOwner) { items ->
                items.orEmpty()
                    .firstOrNull { it.dataPartner.id == Belsaro.instance.config.linkItems[0] }
                    ?.let { onClickCallback(it) }
            }
            listModel.searchLinkItems()
        } else if (Belsaro.instance.isMultipleCustomPartners) {
            // Once a non-null slug arrives, the hidden intro is replaced by the list, with isRoot
            // = true.
            appModel.institutionSlug.observe(viewLifecycleOwner, { dataPartner ->
                if (dataPartner != null && isOnIntroDestination) {
                    NavigationHelper.navigateReplace(
                        findNavController(), R.id.listFragment,
                        bundleOf(Pair("isRoot", true))
                    )
                }
            })
        }

        val linkTypeParent: ConstraintLayout =
            requireView().findViewById(R.id.typeButtonContainer)
        val employersButton: Button =
            requireView().findViewById(R.id.employersTabButton)
        val gigWorkButton: Button =
            requireView().findViewById(R.id.gigTabButton)
        val payrollButton: Button =
            requireView().findViewById(R.id.payrollTabButton)

        // Which of the three tab buttons stay visible is decided by FlagUrlProvider.
        FlagUrlProvider.hideExcludedTabs(
            linkTypeParent, employersButton, gigWorkButton, payrollButton
        )


        // Screen and BI events are sent only when the intro is actually shown; the BI event also
        // needs publicBi.
        if (!shouldSkipIntro) {
            Belsaro.instance.segment?.trackScreen(ScreenEvents.INTRO, null)
            if (Belsaro.instance.publicBi != null) {
                BiTracker.track("intro - opened", null, null, emptyMap())
            }
        }
    }

    /**
     * Builds a LinkRequest from the clicked item and makes it the current step; grouping partners
     * are also selected in the list model. The account id is pushed to appModel and segment, and
     * the matching account (null if none) to accountModel. An ERROR item with errorCode
     * "auth_required" posts a login-update error screen before the partner screen opens with the
     * account's wasConnected value.
     */
    private fun onClickCallback(selectedItem: DataPartnersAdapter.PartnerItem) {
        val step = LinkRequest(
            selectedItem.dataPartner, selectedItem.partnerHint, selectedItem.status,
            selectedItem.errorCode, selectedItem.accountId, selectedItem.subStatus,
            selectedItem.message
        )
        appModel.setStep(step)
        if (selectedItem.dataPartner.isGrouping) {
            listModel.selectItem(step)
        }
        appModel.accountId.value = selectedItem.accountId
        Belsaro.instance.segment?.accountId = selectedItem.accountId

        val account = listModel.accountsResponse?.results?.find {
            it.id == selectedItem.accountId
        }
        accountModel.accountLiveData.value = account
        if (selectedItem.status == ConnectionStatus.ERROR && selectedItem.errorCode == "auth_required") {
            accountModel.postValidationError(
                ErrorScreen("Your username and password combination has changed.", "loginUpdate")
            )
        }

        if (isOnIntroDestination) {
            NavigationHelper.navigateToPartnerScreen(
                this, true, selectedItem,
                account?.wasConnected, AccountUtils.isSingleLinkItemConfigured()
            )
        }
    }

    /**
     * The error is consumed only while on this destination; it is stored in internalErrorModel
     * before replacing this screen with the error fragment, so that fragment can read it.
     */
    private fun onInternalError(error: Event<Throwable>) {
        if (isOnIntroDestination) {
            val exception = error.getContentIfNotHandled()
            if (exception != null) {
                internalErrorModel.errorEvent.value = exception
                NavigationHelper.navigateReplace(findNavController(), R.id.errorFragment, null)
            }
        }
    }

    override fun onDestroyView() {
        // Dropping every queued runnable ends the polling loop along with the view.
        refreshHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }
}
