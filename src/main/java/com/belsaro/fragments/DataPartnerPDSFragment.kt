/*
 * Shows the suggested pay distribution for review and lets the user confirm it or go to editing,
 * while reporting screen and click events to analytics. onViewCreated reads the suggested settings
 * once from the activity-scoped AccountViewModel and stores them in a field. It styles the main
 * button as Confirm or Edit depending on whether suggestions were calculated, and fills a
 * one-column list through BankAllocationAdapter. A SubtitleObserver on the link step then sets the
 * partner logo and subtitle from the same stored settings, so those fields must be assigned before
 * observe is called. Confirming submits the allocations built from the settings and slides to the
 * connecting screen, Edit slides to the split-banks screen, and back and close both finish the
 * activity.
 */
package com.belsaro.fragments

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.adapters.BankAllocationAdapter
import com.belsaro.api.analytics.Allocation
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.analytics.PayDistributionRequest
import com.belsaro.api.model.ItemSearchResponse
import com.belsaro.api.model.PayDistributionSettings
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.BiTracker
import com.belsaro.helpers.DisplayUtils
import com.belsaro.helpers.NavigationHelper
import com.belsaro.helpers.PartnerLogoHelper
import com.belsaro.helpers.SafeGridLayoutManager
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.ScrollShadowController
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.FlagsViewModel
import com.belsaro.viewmodel.LinkStep
import com.belsaro.viewmodel.LinkViewModel
import kotlin.collections.mapOf

/**
 * Also acts as a BackPressHandler, so back presses are routed to handleBackPress instead of the
 * navigation back stack.
 */
class DataPartnerPDSFragment : Fragment(), BackPressHandler {

    private lateinit var accountViewModel: AccountViewModel
    private lateinit var appViewModel: LinkViewModel
    private lateinit var animationViewModel: FlagsViewModel
    private lateinit var allocationsAdapter: BankAllocationAdapter
    private lateinit var suggestedPayDistribution: PayDistributionSettings
    private lateinit var confirmButton: LinearLayout
    private lateinit var checkIcon: ImageView
    private lateinit var updateIcon: ImageView
    private lateinit var confirmHint: TextView
    private lateinit var closeButton: ImageView
    private lateinit var scrollShadow: ScrollShadowController
    private lateinit var editLink: TextView

    /**
     * Guards onConfirmClicked so that repeated taps submit the payment details and navigate only
     * once; onViewCreated resets it to false, so a recreated view can confirm again.
     */
    private var navigated = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.arg_fragment_data_partner_pds_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.setTranslationZ(view, 1f)
        // All three view models are scoped to the activity, so they share state with the other
        // fragments of the flow.
        accountViewModel = ViewModelProvider(requireActivity())[AccountViewModel::class.java]
        appViewModel = ViewModelProvider(requireActivity())[LinkViewModel::class.java]
        animationViewModel = ViewModelProvider(requireActivity())[FlagsViewModel::class.java]
        PartnerLogoHelper.loadImageInto(
            appViewModel.loadLogoUrl(),
            requireView().findViewById<AppCompatImageView>(R.id.pdsLoginHolder),
            null,
            null
        )

        // Both the account and its suggested distribution must already be loaded, or this line
        // throws; buildAllocations, getSplitType and the observer all read this field afterwards.
        suggestedPayDistribution = accountViewModel.accountLiveData.value?.suggestedPayDistribution!!
        confirmButton = view.findViewById(R.id.confirmButton)
        editLink = view.findViewById(R.id.editPDAllocations)
        checkIcon = view.findViewById(R.id.check)
        updateIcon = view.findViewById(R.id.update)
        confirmHint = view.findViewById(R.id.pdConfirmSubtitle)
        closeButton = view.findViewById(R.id.successExitButton)
        // Stays true unless more than one allocation is allowed and the check below clears it.
        var hideIcons = true
        val allocationItems = suggestedPayDistribution.allocations!!.toMutableList()
        val totalMax: Int = suggestedPayDistribution.maxAllocations!!
        val suggested: Boolean = suggestedPayDistribution.suggestedAllocationsCalculated
        val defaultType: String? = suggestedPayDistribution.defaultAllocationType
        // When suggestions were calculated the button reads Confirm in the accent colour and the
        // Edit link stays available unless allowEditing is false; otherwise the button itself
        // reads Edit in grey and the separate link is hidden.
        if (suggestedPayDistribution.suggestedAllocationsCalculated) {
            (confirmButton.findViewById<View>(R.id.label) as AppCompatTextView)
                .setTextColor(appViewModel.colorThemes.whiteColor)
            confirmButton.setBackgroundResource(R.drawable.arg_rounded_corners_bg)
            val buttonBackground = confirmButton.background
            // SRC_ATOP tints the shared rounded background with the theme colour while keeping its
            // shape.
            buttonBackground.setColorFilter(
                appViewModel.colorThemes.accentColor,
                PorterDuff.Mode.SRC_ATOP
            )
            (confirmButton.findViewById<View>(R.id.label) as AppCompatTextView)
                .text = "Confirm"

            confirmButton.setOnClickListener {
                onConfirmClicked(this)
            }

            // hide the Edit link when editing is not allowed
            if (!suggestedPayDistribution.allowEditing!!) {
                editLink.visibility = View.INVISIBLE
            }
        } else {
            (confirmButton.findViewById<View>(R.id.label) as AppCompatTextView)
                .setTextColor(appViewModel.colorThemes.darkTextColor)
            confirmButton.setBackgroundResource(R.drawable.arg_rounded_corners_bg)
            val buttonBackground = confirmButton.background
            buttonBackground.setColorFilter(
                appViewModel.colorThemes.shadowGrayColor,
                PorterDuff.Mode.SRC_ATOP
            )
            (confirmButton.findViewById<View>(R.id.label) as AppCompatTextView).text = "Edit"
            confirmButton.setOnClickListener {
                onEditClicked(this)
            }
            editLink.visibility = View.INVISIBLE
        }
        editLink.setOnClickListener {
            onEditClicked(this)
        }
        // Sets the environment on the segment tracker, if there is one, before finishing the whole
        // activity.
        closeButton.setOnClickListener {
            val segment = Belsaro.instance.segment
            segment?.environment = "x"
            requireActivity().finish()
        }

        // With a single allowed allocation, hideIcons stays true and neither icon's visibility is
        // changed here.
        if (suggestedPayDistribution.maxAllocations!! > 1) {
            val allocations = suggestedPayDistribution.allocations
            val percentValue = allocations?.get(0)?.percentDetails?.value
            val amountValue = allocations?.get(0)?.amountDetails?.value
            // a percent default with a percent value wins; otherwise the amount value decides
            hideIcons = !(defaultType == "percent") || percentValue.isNullOrBlank()
            if (hideIcons) {
                hideIcons = !amountValue.isNullOrBlank()
            }

            // Whenever several allocations are allowed, the update icon replaces the check icon,
            // whatever hideIcons ends up as.
            checkIcon.visibility = View.INVISIBLE
            updateIcon.visibility = View.VISIBLE
        }

        allocationsAdapter = BankAllocationAdapter(
            allocationItems,
            totalMax,
            hideIcons,
            suggested
        )
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.allocationsList)
        recyclerView.layoutManager = SafeGridLayoutManager(
            recyclerView.context,
            1
        )
        recyclerView.adapter = allocationsAdapter
        // The account id is sent as plugin and the data partner id as itemId, the same pairing
        // that onEditClicked uses.
        val pluginId = appViewModel.step.value?.dataPartner?.id
        val databaseId = accountViewModel.accountLiveData
            .value?.id


        Belsaro.instance.segment?.trackScreen(
            ScreenEvents.PD_REVIEW_OPENED,
            EventProperties(
                plugin = databaseId,
                itemId = pluginId,
                defaultSplit = defaultType,
                splits = getSplitType(),
                showEdit = suggestedPayDistribution.allowEditing
            )
        )
        // Runs only when publicBi is non-null; the qualified this is needed because inside run the
        // receiver is publicBi and not the fragment.
        Belsaro.instance.publicBi?.run {
            BiTracker.track(
                "pd review - opened", pluginId, databaseId,
                mapOf(
                    *arrayOf(
                        "showEdit" to suggestedPayDistribution.allowEditing,
                        "defaultSplit" to defaultType,
                        "splits" to this@DataPartnerPDSFragment.getSplitType()
                    )
                )
            )
        }

        // Gives the scroll content a minimum height equal to the measured content height, so the
        // constraint layout is never shorter than that.
        val scrollPadding = DisplayUtils.getContentHeight(requireActivity(), requireContext())
        val minimumHeight = (scrollPadding)
        val scrollConstraint = requireView().findViewById<ConstraintLayout>(R.id.PDScrollConstraint)
        scrollConstraint.minHeight = minimumHeight
        val scrollView = requireView().findViewById<ScrollView>(R.id.scrollContainer)
        val line = requireView().findViewById<ConstraintLayout>(R.id.shadowLine)
        scrollShadow = ScrollShadowController(scrollView, line)

        navigated = false

        // Bound to the view lifecycle, so the observer is removed with the view and receives the
        // current step once the view is started.
        appViewModel.step.observe(
            viewLifecycleOwner,
            SubtitleObserver(this)
        )
    }

    /**
     * Builds one Allocation per suggested allocation, all with the same type: the default type, or
     * "amount" when none is set. A missing value for that type is sent as "remainder"; for
     * example, under "percent", an allocation with no percentDetails yields value "remainder".
     */
    private fun buildAllocations(): Array<Allocation> {
        val allocationList = mutableListOf<Allocation>()
        val allocationType = suggestedPayDistribution.defaultAllocationType ?: "amount"
        suggestedPayDistribution.allocations?.forEach {
            allocationList.add(
                Allocation(
                    accountId = it.id,
                    bankAccount = it.bankAccount,
                    allocationType = allocationType,
                    value = when (allocationType) {
                        "amount" -> it.amountDetails?.value ?: "remainder"
                        else -> it.percentDetails?.value ?: "remainder"
                    }
                )
            )
        }

        return allocationList.toTypedArray()
    }

    /**
     * Only the first allocation decides: both details present gives "both", only amount gives
     * "amount", and anything else, including a null allocations list, gives "percent". A non-null
     * list must have at least one element, or get(0) throws.
     */
    private fun getSplitType(): String {
        val first = suggestedPayDistribution.allocations?.get(0)

        if (first?.amountDetails != null && first.percentDetails != null) {
            return "both"
        }

        if (first?.amountDetails != null) {
            return "amount"
        }

        return "percent"
    }

    private class SubtitleObserver(
        private val owner: DataPartnerPDSFragment
    ) : Observer<LinkStep?> {

        /**
         * Updates the partner logo only when the step carries a data partner, then always resets
         * the subtitle: the success prompt for a single allowed allocation, the fragment subtitle
         * when more than one is allowed.
         */
        override fun onChanged(t: LinkStep?) {
            t?.run {
                with (dataPartner){
                    if (this != null) {
                        showPartnerLogo(owner, this)
                    }
                }
            }
            var subtitle = owner.getString(R.string.arg_pds_success_prompt)
            if (getSuggestedPayDistribution(owner)
                    .maxAllocations!! > 1
            ) {
                subtitle = owner.getString(R.string.arg_pds_fragment_subtitle)
            }
            getConfirmHint(owner).text = subtitle
        }
    }

    /**
     * Finishes the activity and returns true, so back leaves the whole flow rather than returning
     * to the previous screen.
     */
    override fun handleBackPress(): Boolean {
        requireActivity().finish()

        return true
    }

    companion object {
        private fun onConfirmClicked(frag: DataPartnerPDSFragment) {
            // The data partner id is reported as itemId.
            val item = frag.appViewModel.step.value?.dataPartner?.id
            // When no plugin data is present, the account id is reported in its place.
            val pluginId = (frag.appViewModel
                .pluginData
                .value
                ?.id
                ?: frag.appViewModel
                    .accountId
                    .value)
            val segment = Belsaro.instance.segment
            segment?.trackEvent(
                TrackEvents.PD_CONFIRM_CLICK,
                EventProperties(
                    plugin = pluginId,
                    itemId = item
                )
            )
            if (!frag.navigated) {
                frag.navigated = true
                // A null account id becomes the string "null" here, because toString is called on
                // the nullable result.
                val accountId: String = frag.accountViewModel.accountLiveData.value?.id.toString()
                // Throws if the pay distribution config was never set on the Belsaro instance.
                val accConfig = Belsaro.instance.config.payDistributionConfig!!
                // The submit request pairs the global pay distribution config with the allocations
                // built from the stored suggested settings.
                frag.accountViewModel.submitPaymentDetails(accountId, PayDistributionRequest(accConfig, frag.buildAllocations()))
                // Set before navigating, so FlagsViewModel already reports refreshing when the
                // connecting screen opens.
                frag.animationViewModel.isRefreshing = true
                NavigationHelper.navigateSlide(
                    frag.findNavController(), R.id.dataPartnerConnectingFragment,
                    null
                )
            }
        }

        /**
         * Reports the edit click with the account id and data partner id, then slides to the
         * split-banks screen; unlike confirm, it has no navigated guard.
         */
        private fun onEditClicked(frag: DataPartnerPDSFragment) {
            val segment = Belsaro.instance.segment
            segment?.trackEvent(
                TrackEvents.EDIT_PD_CLICK, EventProperties(
                    plugin =
                    frag.accountViewModel.accountLiveData
                        .value?.id,
                    itemId = frag.appViewModel.step.value?.dataPartner?.id
                )
            )
            NavigationHelper.navigateSlide(
                frag.findNavController(), R.id.dataPartnerSplitBanksFragment,
                null
            )
        }

        /**
         * Needs the view to exist, since requireView throws otherwise; the observer only calls it
         * while the view lifecycle is active.
         */
        private fun showPartnerLogo(frag: DataPartnerPDSFragment, item: ItemSearchResponse.Item) {
            PartnerLogoHelper.setPartnerLogo(
                frag.requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView),
                item,
                null,
                null
            )
        }

        private fun getConfirmHint(frag: DataPartnerPDSFragment): TextView {
            return frag.confirmHint
        }

        /**
         * Returns the settings stored in onViewCreated, so the observer must not run before that
         * assignment.
         */
        private fun getSuggestedPayDistribution(frag: DataPartnerPDSFragment): PayDistributionSettings {
            return frag.suggestedPayDistribution
        }
    }
}
