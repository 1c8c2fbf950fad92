/*
 * Shows the screen for a data partner account that is already connected, with the partner's logo
 * and name, a button to remove the connection and, when configured, a button to update pay
 * distribution. onViewCreated takes activity-scoped view models, reads the current step from
 * LinkViewModel and observes the step, account, deletion, error and token-expiry streams. The
 * navigation observers act only while this fragment is the current destination. When the status
 * argument is not CONNECTED, the account is reloaded every 3 seconds. updateButtons rebuilds the
 * labels on each call and may send a pay distribution update on its own or wire the first button
 * to send one.
 */
package com.belsaro.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.analytics.PayDistributionConfig
import com.belsaro.api.model.AccountStatus
import com.belsaro.api.model.ConnectionStatus
import com.belsaro.api.model.ItemSearchResponse
import com.belsaro.helpers.AccountUtils
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.BiTracker
import com.belsaro.helpers.Event
import com.belsaro.helpers.NavigationHelper
import com.belsaro.helpers.PartnerLogoHelper
import com.belsaro.helpers.PdSupportButtonHelper
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.ErrorMessageViewModel
import com.belsaro.viewmodel.FlagsViewModel
import com.belsaro.viewmodel.LinkViewModel

/**
 * Implements BackPressHandler so the host can pass back presses here; see handleBackPress.
 */
class DataPartnerAlreadySuccessFragment : Fragment(), BackPressHandler {
    private lateinit var viewModel: AccountViewModel
    private lateinit var internalErrorModel: ErrorMessageViewModel
    /**
     * Parsed once from the "accountStatus" argument and never changed afterwards; it decides
     * whether account updates are published or polled again.
     */
    private var accountStatus: ConnectionStatus? = null
    private lateinit var appModel: LinkViewModel
    private lateinit var animationModel: FlagsViewModel
    /**
     * Taken from the step value when the view is created; the step observer does not refresh it,
     * yet its id and features are used for tracking and pay distribution checks.
     */
    private var partnerInfo: ItemSearchResponse.Item? = null
    /**
     * Stops the pay distribution update from being sent twice; it is reset on each onViewCreated
     * and set by both the automatic send and the button click.
     */
    private var isRequestSent = false
    /**
     * Starts as an empty string and is overwritten by the step observer, which sets null when the
     * step has no data partner; it fills the title and the success text formats.
     */
    private var partnerName: String? = ""

    companion object {}

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.arg_fragment_data_partner_already_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Raises the view's z so it draws above sibling views with lower elevation.
        ViewCompat.setTranslationZ(view, 1f)

        isRequestSent = false
        // Scoping to the activity shares these view models with the other fragments of the same
        // activity.
        viewModel = ViewModelProvider(requireActivity()).get(AccountViewModel::class.java)
        appModel = ViewModelProvider(requireActivity()).get(LinkViewModel::class.java)
        internalErrorModel = ViewModelProvider(requireActivity()).get(ErrorMessageViewModel::class.java)
        animationModel = ViewModelProvider(requireActivity()).get(FlagsViewModel::class.java)

        // A snapshot of the step at creation, which may be null; later changes arrive through the
        // observer below.
        val step = appModel.step.value

        partnerInfo = step?.dataPartner
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Closes a soft keyboard that an earlier screen may have left open.
        imm.hideSoftInputFromWindow(view.windowToken, 0)

        // A missing argument gives null, which the code treats as not connected; a name that
        // matches no ConnectionStatus makes valueOf throw IllegalArgumentException.
        accountStatus = arguments?.getString("accountStatus")?.let { ConnectionStatus.valueOf(it) }
        val logoUrl = appModel.loadLogoUrl()
        val logo = requireView().findViewById<AppCompatImageView>(R.id.alreadySuccessLoginHolder)
        PartnerLogoHelper.loadImageInto(logoUrl, logo, null, null)

        // Fires with the current step once the view lifecycle is started, and again for every
        // later step.
        appModel.step.observe(viewLifecycleOwner, Observer {
            it?.dataPartner?.let { dataPartner ->
                loadPartnerLogo(dataPartner)
            }

            // This runs after the null-safe logo call; a step without a data partner leaves the
            // name null.
            partnerName = it?.dataPartner?.name
            // Passes true so updateButtons may send the pay distribution update on its own; this
            // is the only caller that does.
            updateButtons(true)

            // Runs after updateButtons, so its disabled-partner text replaces the success text set
            // there.
            if (it?.dataPartner?.isDisabled == true) {
                val iconView: ImageView = requireView().findViewById(R.id.connectedPartnerImageView)
                iconView.setImageResource(R.drawable.arg_ic_maintenance)
                val textView: AppCompatTextView = requireView().findViewById(R.id.successTextView)
                textView.text = getString(R.string.arg_disabled_partner_label, partnerName)
            }
        })

        viewModel.accountLiveData.observe(viewLifecycleOwner, Observer { account ->
            account?.let {
                // When connected, the account is published to LinkViewModel and the buttons are
                // rebuilt with false, so no automatic send starts from this path.
                if (accountStatus == ConnectionStatus.CONNECTED) {
                    appModel.pluginData.value = account
                    appModel.accountId.value = account.id

                    updateButtons(false)
                } else account.id?.let { id ->
                    Handler().postDelayed({
                        // Each reload emits the account again and this observer schedules the next
                        // one, so while the status is not CONNECTED the account is reloaded about
                        // every 3 seconds.
                        viewModel.loadAccount(id)
                    }, 3000)
                }
            }
        })

        viewModel.deletedEvent.observe(viewLifecycleOwner, Observer<Event<Boolean>?> {
            // The Event wrapper hands its content out only once, so a second observer or a
            // redelivery does not navigate twice.
            if (it != null && isOnSuccessScreen()) {
                it.getContentIfNotHandled()?.let { _ ->
                    NavigationHelper.navigateSlide(findNavController(), R.id.successfullyRemovedFragment, null)
                }
            }
        })

        viewModel.errorEvent.observe(viewLifecycleOwner, Observer<Event<Throwable>> {
            if (isOnSuccessScreen()) {
                it.getContentIfNotHandled()?.let { throwable ->
                    internalErrorModel.errorEvent.value = throwable
                    NavigationHelper.navigateReplace(findNavController(), R.id.errorFragment, null)
                }
            }
        })

        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, Observer {
            if (isOnSuccessScreen()) {
                // getContentIfNotHandled returns null after the first read, so the comparison with
                // true makes a repeat delivery do nothing.
                if (it.getContentIfNotHandled() == true) {
                    NavigationHelper.navigateReplace(findNavController(), R.id.tokenExpireFragment, null)
                }
            }
        })

        // Runs before any observer fires, because observers deliver only once the view lifecycle
        // starts; until the step observer runs, the labels use the empty partnerName.
        updateButtons(false)

        val itemId = partnerInfo?.id
        // May be null here; in that case no poll starts below, and polling waits for the account
        // observer.
        val accountId = appModel.accountId.value

        // Starts the first poll; later polls come from the account observer, which sets
        // appModel.accountId above.
        if (accountStatus != ConnectionStatus.CONNECTED && accountId != null) {
            // Handler with no argument posts on the current thread's looper, which is the main
            // thread inside onViewCreated.
            Handler().postDelayed({
                viewModel.loadAccount(accountId)
            }, 3000)
        }

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
            // on back button pressed
            this.activity?.onBackPressed()
        }

        requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder)
                .setOnClickListener {
                    // on close button pressed
                    requireActivity().finish()
                }

        // when there is no way back, only the close button is shown
        if (!AccountUtils.isSingleLinkItemHidden(viewModel)) {
            requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).visibility =
                    View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).visibility =
                    View.VISIBLE
        }

        // Removing the connection needs an account id in LinkViewModel; without one the click does
        // nothing.
        requireView().findViewById<View>(R.id.lowerButton).setOnClickListener {
            activity?.let { activity ->
                appModel.accountId.value?.let { property ->
                    val datePartnerId = partnerInfo?.id
                    // Read from the account LiveData, so it can differ from property, which comes
                    // from LinkViewModel and is the id that gets deleted.
                    val mAccountId = viewModel.accountLiveData.value?.id
                    val currentScreenName = "success_screen"

                    Belsaro.instance.segment?.trackEvent(
                            TrackEvents.REVOKE_ACCESS_CLICK,
                            EventProperties(accountId = mAccountId, datapartnerId = datePartnerId, screenName = currentScreenName)
                    )

                    // The BI event is sent only when publicBi is set; segment calls are skipped on
                    // null by the safe call.
                    if (Belsaro.instance.publicBi != null) {
                        BiTracker.track(
                                "account status - disconnected",
                                datePartnerId, mAccountId
                        )
                    }

                    // The tracking events above are sent even when userId is null, but the
                    // confirmation dialog is shown only when it is set.
                    if (Api.instance.userId != null) {
                        revokeAccess(activity, property)
                    }
                }
            }
        }

        // hide button if not supported in config
        PdSupportButtonHelper.showPdSupportButton(
                isPayDistributionAvailable(),
                requireView().findViewById(R.id.firstButton),
                itemId
        )
        // send the screen event to segment and bi
        Belsaro.instance.segment?.trackScreen(
                ScreenEvents.ACCOUNT_STATUS_OPEN,
                EventProperties(datapartnerId = itemId, accountId = accountId)
        )

        // Sends the screen-opened event with the item id and account id read at creation, which
        // may be null.
        if (Belsaro.instance.publicBi != null) {
            BiTracker.track(
                    "account status - opened",
                    itemId,
                    accountId
            )
        }
    }

    /**
     * Both branches return false; the only difference is that when the single link item is not
     * hidden the activity is finished first.
     */
    override fun handleBackPress(): Boolean {
        // If we can navigate back we don't handle back button
        // (everything will be handled by NavController)
        // Otherwise the activity is closed
        if (!AccountUtils.isSingleLinkItemHidden(viewModel)) {
            requireActivity().finish()
            return false
        }

        return false
    }

    /**
     * True only when a pay distribution config exists, the categories contain
     * "update-pay-distribution", the partner reports payDistributionWrite as supported and
     * payDistributionUpdateFlow is on. The elvis operator binds tighter than &&, so a null
     * supported counts as false. The !! throws if categories has no value yet.
     */
    private fun isPayDistributionAvailable() : Boolean{
        // check if "update-pay-distribution" category is in appModel.categories
        if (Belsaro.instance.config.payDistributionConfig != null && appModel.categories.value!!.contains(
                        "update-pay-distribution"
                )) {
            // check if partner supports it
            return partnerInfo?.features?.payDistributionWrite?.supported ?: false && Belsaro.instance.config.payDistributionUpdateFlow
        }

        return false
    }

    /**
     * Called again on every step and connected-account update, so it sets every label anew each
     * time and replaces the first button's click listener.
     */
    private fun updateButtons(isReady: Boolean) {
        requireView().apply {
            findViewById<View>(R.id.lowerButton).findViewById<AppCompatTextView>(R.id.label).text = getString(R.string.arg_remove_connection)
            findViewById<View>(R.id.lowerButton).findViewById<AppCompatTextView>(R.id.label)
                    .setTextColor(appModel.colorThemes.accentColor)
            findViewById<View>(R.id.lowerButton).background.setColorFilter(
                    appModel.colorThemes.rippleColor,
                    PorterDuff.Mode.SRC_ATOP
            )
            findViewById<AppCompatTextView>(R.id.successTextView).text =
                    getString(R.string.arg_already_success_text, partnerName)
            // With no data partner this sets a null text, which leaves the title empty.
            findViewById<TextView>(R.id.successTitle).text = partnerName

            // if we have pay distribution flow we show pay distribution permission button
            if (isPayDistributionAvailable()) {
                findViewById<View>(R.id.firstButton).background.setColorFilter(
                        appModel.colorThemes.shadowGrayColor,
                        PorterDuff.Mode.SRC_ATOP
                )
                findViewById<View>(R.id.firstButton).findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.darkTextColor)

                // if the pay distribution status is UPDATE_SCHEDULED we show the scheduled prompt
                if (viewModel.accountLiveData.value?.payDistribution?.status == AccountStatus.UPDATE_SCHEDULED) {
                    requireView().findViewById<AppCompatTextView>(R.id.successTextView).text =
                            getString(R.string.arg_pds_scheduled_prompt)
                    return
                }
                // Requires isReady, so only the step observer can start the automatic send, and
                // only while the pay distribution status is IDLE.
                if (viewModel.accountLiveData.value?.payDistribution?.status == AccountStatus.IDLE && isReady) {
                    // the saved financial data is sent right away
                    if (AccountUtils.isSingleLinkItemShown(viewModel)) {
                        isRequestSent = true
                        // Sends the saved pay distribution config at once, without a click.
                        viewModel.updatePaymentDetails(
                                viewModel.accountLiveData.value?.id.toString(),
                                PayDistributionConfig(Belsaro.instance.config.payDistributionConfig!!)
                        )

                        // The request has already been sent; navigation is skipped if the user has
                        // left this screen in the meantime.
                        if (findNavController().currentDestination?.id != R.id.dataPartnerAlreadySuccessFragment) return

                        NavigationHelper.navigateSlide(
                                findNavController(),
                                R.id.dataPartnerConnectingFragment,
                                null
                        )
                        return
                    }
                }
                // the button starts the pay distribution update
                requireView().findViewById<View>(R.id.firstButton).setOnClickListener {
                    // Ignores further clicks after a request, whether it came from an earlier
                    // click or from the automatic send.
                    if (isRequestSent) return@setOnClickListener

                    isRequestSent = true
                    viewModel.updatePaymentDetails(
                            viewModel.accountLiveData.value?.id.toString(),
                            PayDistributionConfig(Belsaro.instance.config.payDistributionConfig!!)
                    )

                    // Sets the shared FlagsViewModel flags before navigating to the connecting
                    // screen.
                    animationModel.isRefreshing = true
                    animationModel.isActive = true

                    Belsaro.instance.segment?.trackEvent(
                            TrackEvents.UPDATE_PAY_ALLOCATION_CLICK,
                            EventProperties(
                                    accountId = viewModel.accountLiveData.value?.id,
                                    datapartnerId = partnerInfo?.id,
                                    screenName = "success_screen"
                            )
                    )

                    NavigationHelper.navigateSlide(
                            findNavController(),
                            R.id.dataPartnerConnectingFragment,
                            null
                    )
                }
                // Set only when pay distribution is available and the status is not
                // UPDATE_SCHEDULED.
                requireView().findViewById<View>(R.id.firstButton).findViewById<AppCompatTextView>(R.id.label).text = getString(R.string.arg_update_pay_distribution)
            }
        }
    }

    @SuppressLint("ResourceAsColor")
    private fun revokeAccess(activity: FragmentActivity, property: String) {
        // The custom title view uses padding in raw pixels and a fixed black colour, with the
        // company name filled into the title string.
        val textView = TextView(activity)
        textView.setPadding(30, 30, 30, 20)
        textView.setTextColor(Color.BLACK)
        textView.textSize = 18f
        textView.text = getString(R.string.arg_remove_alert_title, Belsaro.instance.config.companyName)

        // Cancel only closes the dialog; Remove sends the confirm event and then deletes the
        // account.
        AlertDialog.Builder(activity).setCustomTitle(textView)
            .setNegativeButton(getString(R.string.arg_cancel)) { dialog, _ -> dialog.cancel() }
            .setPositiveButton(getString(R.string.arg_remove)) { _, _ ->
                Belsaro.instance.segment?.trackEvent(
                        TrackEvents.REVOKE_ACCESS_CONFIRM_CLICK,
                        EventProperties(
                                accountId = viewModel.accountLiveData.value?.id,
                                datapartnerId = partnerInfo?.id
                        )
                )

                // The id comes from appModel.accountId; the deletedEvent observer navigates to
                // the removed screen once deletion reports back.
                viewModel.deleteAccount(property)
            }.show()
    }

    /**
     * Both callbacks hide the progress bar, so it disappears whether the logo loads or fails;
     * view? lets a callback that arrives after the view is destroyed do nothing.
     */
    private fun loadPartnerLogo(dataPartner: ItemSearchResponse.Item) {
        val imageView = requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView)
        PartnerLogoHelper.setPartnerLogo(
                imageView,
                dataPartner,
                {
                    view?.findViewById<ProgressBar>(R.id.partnerLogoProgressBar)?.visibility = View.GONE
                },
                {
                    view?.findViewById<ProgressBar>(R.id.partnerLogoProgressBar)?.visibility = View.GONE
                }
        )
    }

    /**
     * Checked before navigation from observers, so events that arrive after leaving this screen do
     * not navigate again.
     */
    private fun isOnSuccessScreen() = findNavController().currentDestination?.id == R.id.dataPartnerAlreadySuccessFragment
}
