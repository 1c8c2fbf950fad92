/*
 * Shows an error screen for a linked data partner account and lets the user retry, remove the
 * connection or leave. Three view models shared with the activity supply its data. Observers set
 * up in onViewCreated store the current partner from appModel.step and the error screen from
 * accountModel.validationErrorLiveData. Both then call updateErrorView, which picks the message
 * and restyles the two buttons. The "loginUpdate" screen switches on a login-again mode, where
 * back presses and the cancel button start the revoke flow: a confirmation dialog and then
 * accountModel.deleteAccount. Other observers navigate away on error, token-expiry and deletion
 * events, and clicks and errors are sent to analytics.
 */
package com.belsaro.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.analytics.PayDistributionConfig
import com.belsaro.api.model.AccountStatus
import com.belsaro.api.model.ErrorScreen
import com.belsaro.api.model.ItemSearchResponse
import com.belsaro.viewmodel.AccountModel
import com.belsaro.viewmodel.InternalErrorModel
import com.belsaro.viewmodel.LinkRequest
import com.belsaro.viewmodel.AppModel
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.BiTracker
import com.belsaro.helpers.ErrorMessages
import com.belsaro.helpers.Event
import com.belsaro.helpers.NavigationHelper
import com.belsaro.helpers.PartnerLogoHelper
import com.belsaro.helpers.PdSupportButtonHelper
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.TrackEvents

/**
 * Implements BackPressHandler so the host can offer back presses here first; handleBackPress
 * decides whether this fragment consumes them.
 */
class DataPartnerAlreadyErrorFragment : Fragment(), BackPressHandler {
    private lateinit var appModel: AppModel
    private lateinit var accountModel: AccountModel
    private lateinit var internalErrorModel: InternalErrorModel
    /**
     * Set from each appModel.step value in AppStateObserver and read by the message, title and
     * analytics code; it stays null until the first step arrives.
     */
    private var dataPartner: ItemSearchResponse.Item? = null
    /**
     * The latest ErrorScreen delivered by ConnectionObserver; a null delivery clears it, and
     * updateErrorView then falls through to the account-based messages.
     */
    private var partnerResponse: ErrorScreen? = null
    /**
     * Set only by showLoginAgainState and never reset, so once the "loginUpdate" screen is seen,
     * every back press on this instance runs the revoke flow.
     */
    private var loginAgainMode = false

    /**
     * ErrorNavObserver and TokenExpireObserver check this so they navigate only while this
     * fragment is the visible navigation destination.
     */
    private val isCurrentDestination: Boolean
        get() = findNavController().currentDestination?.id == R.id.dataPartnerAlreadyErrorFragment

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.arg_fragment_data_partner_already_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raises the view's Z above siblings with a lower translation Z, so it draws on top while
        // it overlaps them.
        ViewCompat.setTranslationZ(view, 1f)

        // View models shared with the hosting activity
        appModel = ViewModelProvider(requireActivity()).get(AppModel::class.java)
        // All three models come from the activity's ViewModelProvider, so this fragment shares
        // their LiveData state with the other screens of the same activity.
        internalErrorModel = ViewModelProvider(requireActivity()).get(InternalErrorModel::class.java)
        accountModel = ViewModelProvider(requireActivity()).get(AccountModel::class.java)

        // Load custom logo
        val logoUrl = appModel.loadLogoUrl()
        val appLoginLogo = requireView().findViewById<AppCompatImageView>(R.id.alreadyErrorLoginHolder)
        PartnerLogoHelper.loadImageInto(logoUrl, appLoginLogo, null, null)

        // Each observer is bound to viewLifecycleOwner, so it stops receiving values once this
        // view is destroyed and a recreated view registers fresh ones.
        accountModel.errorEvent.observe(viewLifecycleOwner, ErrorNavObserver(this))
        accountModel.validationErrorLiveData.observe(viewLifecycleOwner, ConnectionObserver(this))

        // Configure the view for the requested data partner
        appModel.step.observe(viewLifecycleOwner, AppStateObserver(this))
        accountModel.deletedEvent.observe(viewLifecycleOwner, ActivityRefreshObserver(this))

        // Token-expiry signals come from the Api singleton, not from a view model, and lead to
        // tokenExpireFragment.
        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, TokenExpireObserver(this))

        // Configure cancel button
        requireView().findViewById<View>(R.id.cancelButton).setOnClickListener(CancelBackListener(this))

        // Configure Try Again button
        requireView().findViewById<View>(R.id.tryAgainButton).setOnClickListener(UpdateConnectionClickListener(this))

        // Each button layout holds a child with id label; the text and colours set here are the
        // default Try Again and Cancel look, which showLoginAgainState and updateErrorView may
        // later overwrite.
        requireView().findViewById<View>(R.id.tryAgainButton)
            .findViewById<AppCompatTextView>(R.id.label).text = getString(R.string.arg_try_again)

        requireView().findViewById<View>(R.id.tryAgainButton)
            .findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.whiteColor)

        requireView().findViewById<View>(R.id.cancelButton)
            .findViewById<AppCompatTextView>(R.id.label).text = getString(R.string.arg_cancel)

        requireView().findViewById<View>(R.id.cancelButton)
            .findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.darkTextColor)

        // SRC_ATOP tints the button's background drawable with the theme colour while keeping its
        // shape; the setColorFilter call changes that drawable itself.
        requireView().findViewById<View>(R.id.tryAgainButton)
            .background.setColorFilter(appModel.colorThemes.accentColor, PorterDuff.Mode.SRC_ATOP)

        requireView().findViewById<View>(R.id.cancelButton)
            .background.setColorFilter(appModel.colorThemes.shadowGrayColor, PorterDuff.Mode.SRC_ATOP)

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder)
            .setOnClickListener(ToolbarBackListener(this))

        requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder)
            .setOnClickListener(CloseClickListener(this))
    }

    /**
     * Returns true after starting the revoke flow in login-again mode, and false otherwise, which
     * leaves the press to the default back handling.
     */
    override fun handleBackPress(): Boolean {
        if (loginAgainMode) {
            revokeAccess()
            return true
        }
        return false
    }

    /**
     * Shared by the back press and ReloadClickListener; RevokeAccessClickListener repeats the same
     * steps inline.
     */
    private fun revokeAccess() {
        // With no account id the revoke flow stops and nothing is tracked.
        val accountId = appModel.accountId.value ?: return
        Belsaro.instance.segment?.trackEvent(
            TrackEvents.REVOKE_ACCESS_CLICK,
            EventProperties(
                accountId = accountId,
                dataPartnerId = dataPartner?.id,
                screen = "error_screen"
            )
        )
        // The click is tracked before this check, so when Api.instance.userId is null the event is
        // still sent but no dialog appears.
        if (Api.instance.userId != null)
            showRemoveDialog(requireActivity(), accountId)
    }

    /**
     * accountId is the id checked by the caller and is the one deleted; the confirm event instead
     * reads its id from accountModel.accountLiveData.
     */
    private fun showRemoveDialog(activity: FragmentActivity, accountId: String) {
        val tv = TextView(activity).apply {
            // setPadding takes raw pixels, so this spacing does not scale with screen density.
            setPadding(30, 30, 30, 20)
            setTextColor(Color.BLACK)
            textSize = 18f
            text = getString(R.string.arg_remove_alert_title, Belsaro.instance.config.companyName)
        }

        AlertDialog.Builder(activity)
            .setCustomTitle(tv)
            .setNegativeButton(getString(R.string.arg_cancel), DialogCancelListener)
            .setPositiveButton(getString(R.string.arg_remove)) { _, _ ->
                Belsaro.instance.segment?.trackEvent(
                    TrackEvents.REVOKE_ACCESS_CONFIRM_CLICK,
                    EventProperties(
                        accountId = accountModel.accountLiveData.value?.id,
                        dataPartnerId = dataPartner?.id
                    )
                )
                // Only the positive button deletes; the negative button and dismissing the dialog
                // leave the account as it is.
                accountModel.deleteAccount(accountId)
            }
            .show()
    }

    private class ToolbarBackListener(private val fragment: DataPartnerAlreadyErrorFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            fragment.activity?.onBackPressed()
        }
    }
    /**
     * Passed to PartnerLogoHelper.setPartnerLogo as a callback; it uses fragment.view with safe
     * calls, so it does nothing if the view is gone by the time it runs.
     */
    private class HideLogoProgress(private val fragment: DataPartnerAlreadyErrorFragment) : Function0<Unit> {
        override fun invoke() {
            fragment.view?.findViewById<ProgressBar>(R.id.partnerLogoProgressBar)?.visibility = View.GONE
        }
    }
    /**
     * Has the same body as HideLogoProgress and is passed as the second callback to
     * setPartnerLogo.
     */
    private class HideLogoProgressRetry(private val fragment: DataPartnerAlreadyErrorFragment) : Function0<Unit> {
        override fun invoke() {
            fragment.view?.findViewById<ProgressBar>(R.id.partnerLogoProgressBar)?.visibility = View.GONE
        }
    }
    /**
     * The default cancel action; showLoginAgainState replaces it with ReloadClickListener, and the
     * pay-distribution branch replaces it with RevokeAccessClickListener.
     */
    private class CancelBackListener(private val fragment: DataPartnerAlreadyErrorFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            fragment.activity?.onBackPressed()
        }
    }

    private class UpdateConnectionClickListener(private val fragment: DataPartnerAlreadyErrorFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            Belsaro.instance.segment?.trackEvent(
                TrackEvents.UPDATE_CONNECTION_CLICK,
                EventProperties(
                    accountId = fragment.accountModel.accountLiveData.value?.id,
                    dataPartnerId = fragment.dataPartner?.id,
                    screen = "error_screen"
                )
            )
            // Navigates with a slide to the partner login screen so the user can enter credentials
            // again.
            NavigationHelper.navigateSlide(fragment.findNavController(), R.id.dataPartnerLoginFragment, null)
        }
    }

    private class CloseClickListener(private val fragment: DataPartnerAlreadyErrorFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            // Sets the analytics client's environment value before the whole activity is finished.
            Belsaro.instance.segment?.environment = "x"
            fragment.activity?.finish()
        }
    }

    /**
     * Installed by updateErrorView for pay-distribution errors; it checks that the activity is
     * still attached, then tracks and shows the remove dialog like revokeAccess.
     */
    private class RevokeAccessClickListener(private val fragment: DataPartnerAlreadyErrorFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            val activity = fragment.activity
            if (activity != null) {
                fragment.appModel.accountId.value?.let {
                    Belsaro.instance.segment?.trackEvent(
                        TrackEvents.REVOKE_ACCESS_CLICK,
                        EventProperties(
                            accountId = it,
                            dataPartnerId = fragment.dataPartner?.id,
                            screen = "error_screen"
                        )
                    )
                    if (Api.instance.userId != null)
                        fragment.showRemoveDialog(activity, it)
                }
            }
        }
    }

    private class UpdatePayAllocationClickListener(private val fragment: DataPartnerAlreadyErrorFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            // A null account id turns into the string "null" through toString(), and a missing
            // payDistributionConfig throws at the !!.
            fragment.accountModel.updatePaymentDetails(fragment.accountModel.accountLiveData.value?.id.toString(),
                PayDistributionConfig(Belsaro.instance.config.payDistributionConfig!!))

            Belsaro.instance.segment?.trackEvent(TrackEvents.UPDATE_PAY_ALLOCATION_CLICK,
                EventProperties(
                    accountId = fragment.accountModel.accountLiveData.value?.id,
                    dataPartnerId = fragment.dataPartner?.id,
                    screen = "error_screen")
                )
            // Go to the connecting screen
            NavigationHelper.navigateSlide(fragment.findNavController(), R.id.dataPartnerConnectingFragment, null)
        }
    }

    /**
     * Set as the cancel action in login-again mode, so the relabelled remove-connection button
     * starts the revoke flow.
     */
    private class ReloadClickListener(private val fragment: DataPartnerAlreadyErrorFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            fragment.revokeAccess()
        }
    }

    private object DialogCancelListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {

            // cancel() closes the dialog, and the account is not deleted.
            di.cancel()
        }
    }

    /**
     * Runs on every appModel.step value; a null value throws at status!!, so the step must hold a
     * LinkRequest by the time this observer sees it.
     */
    private class AppStateObserver(private val fragment: DataPartnerAlreadyErrorFragment)
        : androidx.lifecycle.Observer<Any?> {
        override fun onChanged(t: Any?) {
            val status = t as LinkRequest?
            status?.dataPartner?.let {
                fragment.loadPartnerLogo(it)
            }
            // Stores the partner before the view update, because showLoginAgainState and
            // updateErrorView both read dataPartner.
            fragment.dataPartner = status!!.dataPartner

            val error = fragment.partnerResponse
            // partnerResponse comes only from ConnectionObserver, registered before this observer.
            if (error?.screen == "loginUpdate") {
                // The title set here is overwritten by updateErrorView when partnerResponse has a
                // non-blank title, since that call runs right after.
                fragment.showLoginAgainState()
            }
            fragment.updateErrorView()
        }
    }

    /**
     * Reads the event content only while this fragment is the current destination; a null event at
     * that point throws at event!!.
     */
    private class ErrorNavObserver(private val fragment: DataPartnerAlreadyErrorFragment) : Observer<Any?> {
        override fun onChanged(t: Any?) {
            val event = t as Event<*>?
            if (fragment.isCurrentDestination) {
                val err = event!!.getContentIfNotHandled() as Throwable?
                if (err != null) {
                    // Hands the throwable to the shared InternalErrorModel before navigating, so
                    // errorFragment can read it from the same activity-scoped model.
                    fragment.internalErrorModel.errorEvent.value = err
                    NavigationHelper.navigateReplace(fragment.findNavController(), R.id.errorFragment, null)
                }
            }
        }
    }

    private class ActivityRefreshObserver(private val fragment: DataPartnerAlreadyErrorFragment)
        : androidx.lifecycle.Observer<Any?> {
        override fun onChanged(t: Any?) {
            // Any non-null Boolean content pops to root, false as well as true; requireActivity()
            // must be a BelsaroMainActivity or the cast throws.
            val refresh = (t as Event<*>?)?.getContentIfNotHandled() as Boolean?
            if (refresh != null) {
                refresh.let {
                    (fragment.requireActivity() as BelsaroMainActivity).popToRoot()
                }
            }
        }
    }

    private class TokenExpireObserver(private val fragment: DataPartnerAlreadyErrorFragment)
        : androidx.lifecycle.Observer<Any?> {
        override fun onChanged(t: Any?) {
            val event = t as Event<*>?
            if (fragment.isCurrentDestination) {
                // Navigates only when the content is exactly true; null or false content leaves
                // the screen as it is.
                val show = event!!.getContentIfNotHandled() as Boolean?
                if (show != null && show)
                    NavigationHelper.navigateReplace(fragment.findNavController(), R.id.tokenExpireFragment, null)
            }
        }
    }

    private class ConnectionObserver(private val fragment: DataPartnerAlreadyErrorFragment)
        : androidx.lifecycle.Observer<Any?> {
        override fun onChanged(t: Any?) {
            // Runs updateErrorView before trackAccountError; updateErrorView reads
            // appModel.step.value!!, so a step value must exist by the time an error screen
            // arrives.
            val error = t as ErrorScreen?
            fragment.partnerResponse = error
            fragment.updateErrorView()
            fragment.trackAccountError()
        }

    }

    /**
     * Both callbacks hide partnerLogoProgressBar, so the spinner goes away on either callback
     * path.
     */
    private fun loadPartnerLogo(partner: ItemSearchResponse.Item) {
        PartnerLogoHelper.setPartnerLogo(
                requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView),
                partner,
                HideLogoProgress(this),
                HideLogoProgressRetry(this))
    }

    /**
     * Turns the screen into a re-login prompt: Try Again becomes Login Again, Cancel becomes a
     * tinted Remove Connection button wired to the revoke flow, and the toolbar shows back instead
     * of close.
     */
    private fun showLoginAgainState() {
        loginAgainMode = true
        requireView().findViewById<View>(R.id.tryAgainButton)
            .findViewById<AppCompatTextView>(R.id.label).text = getString(R.string.arg_login_again)
        requireView().findViewById<View>(R.id.cancelButton)
            .findViewById<AppCompatTextView>(R.id.label).text = getString(R.string.arg_remove_connection)
        requireView().findViewById<View>(R.id.cancelButton)
            .findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.accentColor)
        requireView().findViewById<View>(R.id.cancelButton)
            .background.setColorFilter(appModel.colorThemes.rippleColor, PorterDuff.Mode.SRC_ATOP)
        // dataPartner was just stored by AppStateObserver, so this shows the current partner's
        // name, or nothing if it is null.
        requireView().findViewById<TextView>(R.id.errorTitle).text = dataPartner?.name
        requireView().findViewById<AppCompatTextView>(R.id.errorViewErrorText)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.arg_colorYellow2))

        val account = requireView().findViewById<AppCompatImageView>(R.id.connectedPartnerImageView)
        account.visibility = View.GONE

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).visibility = View.GONE

        requireView().findViewById<View>(R.id.cancelButton).setOnClickListener(ReloadClickListener(this))
    }

    /**
     * Called by both AppStateObserver and ConnectionObserver, so it must cope with whichever of
     * step and partnerResponse is set; appModel.step.value!! throws if no step exists yet.
     */
    private fun updateErrorView() {
        val connectionError = getString(R.string.arg_connection_error_message, dataPartner?.name)
        val companyName = Belsaro.instance.config.companyName

        val partner = appModel.step.value!!.dataPartner
        val accountId = appModel.accountId.value
        // Picks, from the status results, the account whose id matches appModel.accountId; with no
        // match, the account-based branches below are skipped.
        val account = accountModel.statusLiveData.value?.results?.firstOrNull { it.id == accountId }

        // Keeps the layout's title unless the error screen supplies a non-blank one.
        if (partnerResponse?.title?.isNullOrBlank() == false)
            requireView().findViewById<TextView>(R.id.errorTitle).text = partnerResponse?.title

        // For a screen that ends the flow, Cancel becomes an accent "OK" button and Try Again is
        // hidden; the cancel listener is not changed here, so OK still goes back.
        if (partnerResponse?.endsFlow == true) {
            requireView().findViewById<View>(R.id.cancelButton)
                .findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.whiteColor)
            requireView().findViewById<View>(R.id.cancelButton)
                .background.setColorFilter(appModel.colorThemes.accentColor, PorterDuff.Mode.SRC_ATOP)
            requireView().findViewById<View>(R.id.cancelButton)
                .findViewById<AppCompatTextView>(R.id.label).text = "OK"
            requireView().findViewById<View>(R.id.tryAgainButton).visibility = View.GONE
        }

        // The first matching branch wins: disabled partner, then partnerResponse, then the
        // connection error code, then the pay-distribution error, then the default text. For
        // example, an account with no connection error code but a pay-distribution status of ERROR
        // and a code set takes the fourth branch.
        val message =
        // Account maintenance
            if (dataPartner?.isDisabled == true) {
                requireView().findViewById<AppCompatImageView>(R.id.connectedPartnerImageView)
                    .setImageResource(R.drawable.arg_ic_maintenance)
                // A disabled partner gets a maintenance image and no Try Again button, since
                // retrying cannot help.
                requireView().findViewById<View>(R.id.tryAgainButton).visibility = View.GONE
                getString(R.string.arg_disabled_error_partner_label, dataPartner?.name)
            }
            else if (partnerResponse != null) {
                ErrorMessages.getErrorMessage(partnerResponse!!, companyName, partner)
            }
        // Connection errors
            else if (account?.connection?.errorCode != null) {
                // Looks the error code up in appModel.options; if options has no value,
                // errorScreen is null and the !! on the next line throws.
                val errorScreen = appModel.options.value?.getValue(account.connection?.errorCode!!)
                ErrorMessages.getErrorMessage(errorScreen!!, companyName, partner)
            }
        // Pay Distribution errors
            else if (account?.payDistribution?.status == AccountStatus.ERROR &&
                    account.payDistribution?.errorCode != null) {

                // This branch restyles both buttons after the endsFlow block ran, so its labels,
                // colours and listeners replace any set there.
                val errorScreen = appModel.options.value?.getValue(account.payDistribution?.errorCode!!)
                requireView().findViewById<View>(R.id.cancelButton)
                    .findViewById<AppCompatTextView>(R.id.label).text = getString(R.string.arg_remove_connection)
                requireView().findViewById<View>(R.id.cancelButton)
                    .findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.accentColor)
                requireView().findViewById<View>(R.id.cancelButton)
                    .background.setColorFilter(appModel.colorThemes.rippleColor, PorterDuff.Mode.SRC_ATOP)
                requireView().findViewById<View>(R.id.cancelButton).setOnClickListener(RevokeAccessClickListener(this))

                // INVISIBLE keeps the button's space in the layout while it is configured for
                // updating pay allocation; PdSupportButtonHelper then receives the same button
                // view.
                requireView().findViewById<View>(R.id.tryAgainButton).visibility = View.INVISIBLE
                requireView().findViewById<View>(R.id.tryAgainButton)
                    .findViewById<AppCompatTextView>(R.id.label).text = getString(R.string.arg_update_pay_distribution)
                requireView().findViewById<View>(R.id.tryAgainButton)
                    .findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.darkTextColor)
                requireView().findViewById<View>(R.id.tryAgainButton)
                    .background.setColorFilter(appModel.colorThemes.shadowGrayColor, PorterDuff.Mode.SRC_ATOP)
                requireView().findViewById<View>(R.id.tryAgainButton).setOnClickListener(UpdatePayAllocationClickListener(this))
                PdSupportButtonHelper.showPdSupportButton(true, requireView().findViewById<View>(R.id.tryAgainButton), dataPartner?.id)

                ErrorMessages.getErrorMessage(errorScreen!!, companyName, partner)
            } else {
            // Present default message
                connectionError
            }

        // Sets the message chosen by whichever branch matched, or the default connection error
        // text that names the partner.
        requireView().findViewById<AppCompatTextView>(R.id.errorViewErrorText).text = message
    }

    /**
     * Called only from ConnectionObserver, so one "account error opened" screen event is sent per
     * error-screen delivery.
     */
    private fun trackAccountError() {
        val partner = appModel.step.value?.dataPartner
        val account = accountModel.accountLiveData.value
        // The error message is included only when both the error screen and the current partner
        // are known; otherwise it is sent as null.
        val errorMessage = if (partnerResponse != null && partner != null)
            ErrorMessages.getErrorMessage(partnerResponse!!, Belsaro.instance.config.companyName, partner)
        else null

        Belsaro.instance.segment?.trackScreen(
            ScreenEvents.ACCOUNT_ERROR_OPEN,
            EventProperties(

                accountId = account?.id,
                dataPartnerId = partner?.id,
                errorMessage = errorMessage,
                dataPartnerType = partnerResponse?.title,
                userId = appModel.institutionId,
                connectionStatus = account?.connection?.status?.string,
                connectionErrorCode = account?.connection?.errorCode,
                payDistributionStatus = account?.payDistribution?.status?.string,
                payDistributionErrorCode = account?.payDistribution?.errorCode,
            )
        )

        // The second analytics call runs only when publicBi is configured, and it sends the same
        // account and status fields as a plain map.
        if (Belsaro.instance.publicBi != null) {
            BiTracker.track(
                name = "account error - opened",
                linkItemId = partner?.id,
                accountId = account?.id,
                props = mapOf(
                    "connectionStatus" to account?.connection?.status?.string,
                    "connectionErrorCode" to account?.connection?.errorCode,
                    "payDistributionStatus" to account?.payDistribution?.status?.string,
                    "payDistributionErrorCode" to account?.payDistribution?.errorCode
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()

        // Hide the soft keyboard
        view?.let { view ->
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Flag 0 hides the keyboard with no extra conditions, so input left open by an earlier
            // screen does not cover the error view.
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
