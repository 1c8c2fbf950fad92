/*
 * Drives the multi-factor authentication step of connecting to a data partner, using view models
 * scoped to the activity so that state is shared with the rest of the connect flow. When the view
 * is created it picks the prompt text, input hint and error text by MFA type, wires the connect,
 * back and resend controls, and records a screen-opened event. Connect sends the typed code,
 * either as a user action when a session exists or as an MFA post, and then slides to the
 * connecting screen. The response handlers report back into AccountViewModel and ConnectViewModel.
 * Error and token-expiry events navigate away only while this screen is the current navigation
 * destination.
 */
package com.belsaro.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.analytics.MfaRequest
import com.belsaro.api.analytics.MfaToken
import com.belsaro.api.analytics.UserRequest
import com.belsaro.api.model.ItemSearchResponse
import com.belsaro.components.ActionSheetItem
import com.belsaro.components.ModalBottomSheet
import com.belsaro.helpers.AccountUtils
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.BiTracker
import com.belsaro.helpers.ErrorMessages
import com.belsaro.helpers.NavigationHelper
import com.belsaro.helpers.PartnerLogoHelper
import com.belsaro.helpers.ScreenEvents
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.ConnectViewModel.ConnectErrorHandler
import com.belsaro.viewmodel.ConnectViewModel.ConnectSuccessHandler
import com.belsaro.viewmodel.ConnectViewModel
import com.belsaro.viewmodel.ErrorMessageViewModel
import com.belsaro.viewmodel.FilterViewModel
import com.belsaro.viewmodel.FlagsViewModel
import com.belsaro.viewmodel.LinkViewModel
import com.belsaro.viewmodel.MfaScreenModel
import com.belsaro.viewmodel.ReloadAfterSubmitErrorHandler
import com.belsaro.viewmodel.ReloadAfterSubmitHandler
import com.belsaro.viewmodel.ReloadAfterUpdateErrorHandler
import com.belsaro.viewmodel.ReloadAfterUpdateHandler

/**
 * Acts as a BackPressHandler, so the host can hand back presses to handleBackPress instead of
 * popping this fragment directly.
 */
class DataPartnerMfaFragment : Fragment(), BackPressHandler {

    private lateinit var viewModel: ConnectViewModel
    private lateinit var accountModel: AccountViewModel
    private lateinit var appModel: LinkViewModel
    private lateinit var animationModel: FlagsViewModel
    private lateinit var actionSheetModel: FilterViewModel
    private lateinit var internalErrorModel: ErrorMessageViewModel
    private lateinit var model: MfaScreenModel
    /**
     * Holds the data partner id from the latest step emission, not the typed code; the resend
     * request sends it as its code field.
     */
    private var pendingCode: String = ""
    /**
     * Allows only one submission per view: it is reset in onViewCreated, and after the first
     * connect tap later taps only tint the input.
     */
    private var submitted = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.arg_fragment_data_partner_two_factor_auth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A Z translation of 1 draws this view above sibling views with a lower Z in the same
        // parent.
        ViewCompat.setTranslationZ(view, 1f)
        submitted = false

        // Every model comes from the activity's ViewModelStore, so values set by earlier fragments
        // in the flow, such as session, mfaType and step, are visible here.
        viewModel = ViewModelProvider(requireActivity()).get(ConnectViewModel::class.java)
        accountModel = ViewModelProvider(requireActivity()).get(AccountViewModel::class.java)
        appModel = ViewModelProvider(requireActivity()).get(LinkViewModel::class.java)
        internalErrorModel = ViewModelProvider(requireActivity()).get(ErrorMessageViewModel::class.java)
        animationModel = ViewModelProvider(requireActivity()).get(FlagsViewModel::class.java)
        actionSheetModel = ViewModelProvider(requireActivity()).get(FilterViewModel::class.java)

        // show client logo
        PartnerLogoHelper.loadImageInto(appModel.loadLogoUrl(), requireView().findViewById<AppCompatImageView>(R.id.mfaLoginHolder), null, null)
        // Runs on every step emission, so both the partner logo and pendingCode follow the most
        // recent data partner.
        appModel.step.observe(viewLifecycleOwner) {
            it?.dataPartner?.let { dataPartner -> showPartnerLogo(dataPartner) }
            pendingCode = it.dataPartner.id
        }

        // getContentIfNotHandled consumes each error once; the destination check stops this screen
        // from navigating once another screen is current. The error is stored in the shared error
        // model before the error screen replaces this one, so that screen can read it.
        viewModel.errorResult.observe(viewLifecycleOwner) { event ->
            if (!isOnMfaDestination()) { return@observe }
            event?.getContentIfNotHandled()?.let { error ->
                internalErrorModel.errorEvent.value = error
                NavigationHelper.navigateReplace(findNavController(), R.id.errorFragment, null)
            }
        }

        // Navigates to the token-expired screen only when the consumed event content is true; a
        // false event is consumed and ignored.
        Api.instance.showTokenExpireError.observe(
            viewLifecycleOwner,
            Observer { event ->
                if (!isOnMfaDestination()) { return@Observer }
                event?.getContentIfNotHandled()?.let { showError ->
                    if (showError) {
                        NavigationHelper.navigateReplace(
                            findNavController(), R.id.tokenExpireFragment, null,
                        )
                    }
                }
            }
        )

        // connect button click
        requireView().findViewById<AppCompatButton>(R.id.btnConnect).setOnClickListener {
            // The blank check applies only while the input is visible, so MFA types without a
            // hint, where the field is hidden, can submit with no code; blank means empty after
            // trimming characters at or below a space.
            if (isBlank(requireView().findViewById<AppCompatEditText>(R.id.codeEditText)) && requireView().findViewById<AppCompatEditText>(R.id.codeEditText).visibility != View.GONE) {
                showCodeError()
                return@setOnClickListener
            }

            // Any tap after a submission only tints the field with the error colour and never
            // sends a second request.
            if (submitted) {
                showCodeError()
                return@setOnClickListener
            }

            // The steps run in order: mark submitted, restore the normal input background that
            // clears any error tint, send the request, then navigate; submitCode reads the field
            // text before the screen leaves.
            submitted = true
            applyCodeBackground()
            submitCode()
            navigateToConnecting()

        }

        // back arrow click
        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
            requireActivity().onBackPressed()
        }

        // resend button
        requireView().findViewById<AppCompatTextView>(R.id.MfaResendButton).setOnClickListener {

            // Recolours the resend label with the accent colour as feedback for the tap.
            activity?.let { activity ->
                requireView().findViewById<AppCompatTextView>(R.id.MfaResendButton)
                    .setTextColor(ContextCompat.getColor(activity, R.color.arg_colorAccent))
            }

            // A request is built only when Api.instance.userId is non-null; otherwise the tap
            // changes only the label colour and sends nothing.
            val session: String? = Api.instance.userId
            val accountId: String? = appModel.accountId.value
            val credentials: Map<String, String> = appModel.labels.value ?: emptyMap()
            var request: UserRequest? = null

            if (session != null) {
                session.let { token ->
                    val payDistributionConfig: String? = if (hasPayDistributionUpdate()) {
                        Belsaro.instance.config.payDistributionConfig
                    } else null

                    request = UserRequest(
                        session = token,
                        credentials = credentials,
                        code = pendingCode,
                        categories = (appModel.categories.value)!!,
                        payDistributionConfig = payDistributionConfig,
                    )
                }
            }

            // A null accountId is sent as an empty string; success and failure are reported
            // through ConnectViewModel's handlers.
            request?.let {
                Api.instance.putAccount(
                    accountId ?: "",
                    it,
                    ConnectSuccessHandler(
                        viewModel
                    ),
                    ConnectErrorHandler(
                        viewModel
                    ),
                )
            }
        }

        // A successful connection hides the resend control and clears the account validation
        // error.
        viewModel.connected.observe(viewLifecycleOwner) {
            requireView().findViewById<AppCompatTextView>(R.id.MfaResendButton).visibility =
                View.GONE
            accountModel.clearError()
        }

        // copy
        val mfaMessage =
            accountModel.accountLiveData.value?.mfaMessage
                ?: accountModel.accountLiveData.value?.payDistribution?.userAction?.data?.mfaMessage

        var mfaTextMessage = mfaMessage

        // Every branch keeps a server message when present and uses a default string only when it
        // is null. Only email_code also runs placeholder replacement, on whichever text was
        // chosen. Null or unknown types use the SMS text.
        when (
            getMfaType()
        ) {
            "email_link_confirmation" -> {
                mfaTextMessage = mfaTextMessage ?: getString(R.string.arg_mfa_email_link)
            }
            "email_address" -> {
                mfaTextMessage = mfaTextMessage ?: getString(R.string.arg_mfa_text_email)
            }
            "sms_code" -> {
                mfaTextMessage = mfaTextMessage ?: getString(R.string.arg_mfa_text_sms)
            }
            "confirmation_with_message" -> {
                mfaTextMessage = mfaTextMessage ?: getString(R.string.arg_mfa_text_secret_question)
            }
            "email_code" -> {
                mfaTextMessage = mfaTextMessage ?: getString(R.string.arg_mfa_text_email_code)

                 mfaTextMessage = ErrorMessages.replacePlaceholders(
                     mfaTextMessage,
                    Belsaro.instance.config.companyName,
                     appModel.step.value!!.dataPartner!!,
                )
            }
            "secret_question" -> {
                mfaTextMessage = mfaTextMessage ?: getString(R.string.arg_mfa_text_secret_question)
            }
            else -> mfaTextMessage = mfaTextMessage ?: getString(R.string.arg_mfa_text_sms)
        }

        // This value becomes the input hint. A null hint for email_link_confirmation and
        // confirmation_with_message hides the input further down, which also makes the blank check
        // on connect skip.
        var message : String? = null
        when (
            getMfaType()
        ) {
            "email_link_confirmation" -> {
                message = null
            }
            "email_address" -> {
                message = getString(R.string.arg_mfa_email)
            }
            "sms_code" -> {
                message = getString(R.string.arg_mfa_code)
            }
            "confirmation_with_message" -> {
                message = null
            }
            "email_code" -> {
                message = getString(R.string.arg_mfa_placeholder_email_code)
            }
            "secret_question" -> {
                message = getString(R.string.arg_mfa_placeholder_secret_question)
            }
                else -> message = getString(R.string.arg_mfa_code)
        }

        var errorText: String? = null

        // Error text is set only when a validation error exists. Known types map to fixed strings;
        // any other type, including null, builds its text from the error itself through
        // ErrorMessages.
        accountModel.validationErrorLiveData.value?.let { error ->

            when (
                getMfaType()
            ) {
                "email_link_confirmation" -> {
                    errorText = getString(R.string.arg_mfa_error_email_link_confirmation)
                }
                "email_address" -> {
                    errorText = getString(R.string.arg_mfa_error_email_address)
                }
                "sms_code" -> {
                    errorText = getString(R.string.arg_mfa_error_sms)
                }
                "confirmation_with_message" -> {
                    errorText = getString(R.string.arg_mfa_error_confirmation_with_message)
                }
                "email_code" -> {
                    errorText = getString(R.string.arg_mfa_error_email_code)
                }
                "secret_question" -> {
                    errorText = getString(R.string.arg_mfa_error_secret_question)
                }
                else -> {
                    errorText = error.let {
                        ErrorMessages.getErrorMessage(it, Belsaro.instance.config.companyName, appModel.step.value!!.dataPartner!!)
                    }
                }
            }
        }

        // The arguments are read back as message, hint and error: the prompt text, the input hint
        // and the validation text.
        model = MfaScreenModel(
            mfaTextMessage,
            message,
            errorText,
        )

        // show resend button
        if ((
            getMfaType() == "sms_code" &&
                accountModel.validationErrorLiveData.value != null && accountModel.session == null)
        ) {
            requireView().findViewById<AppCompatTextView>(R.id.MfaResendButton).apply {
                visibility = View.VISIBLE
                text = accountModel.validationErrorLiveData.value?.buttonText
            }
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.MfaResendButton).visibility =
                View.GONE
        }

        requireView().findViewById<AppCompatTextView>(R.id.mfaTextView).text = model.message
        model.hint?.let { requireView().findViewById<AppCompatEditText>(R.id.codeEditText).hint = it }

        if (model.hint == null) {
            requireView().findViewById<AppCompatEditText>(R.id.codeEditText).visibility = View.GONE
        }

        // An error message takes the place of the prompt instead of showing beside it.
        if (model.error != null) {
            requireView().findViewById<AppCompatTextView>(R.id.errorText).text = model.error
            requireView().findViewById<AppCompatTextView>(R.id.errorText).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.mfaTextView).visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.errorText).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.mfaTextView).visibility =
                View.VISIBLE
        }

        // remove error when input changed
        requireView().findViewById<AppCompatEditText>(R.id.codeEditText)?.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    accountModel.clearError()
                }

                override fun afterTextChanged(s: Editable?) {
                }
            },
        )

        // Starts the input with the plain rounded background, so no leftover tint shows.
        applyCodeBackground()

        // configure styling
        val button = requireView().findViewById<AppCompatButton>(R.id.btnConnect)
        val background = button.background
        // SRC_ATOP paints the accent colour only where the button drawable is already drawn, which
        // keeps its shape.
        background.setColorFilter(
            appModel.colorThemes.accentColor,
            PorterDuff.Mode.SRC_ATOP,
        )
        button.setTextColor(appModel.colorThemes.whiteColor)

        // Segment tracking is skipped when no segment client is configured; the event carries the
        // same type, message, hint and error that were shown.
        val segment = Belsaro.instance.segment
        val itemId = appModel.step.value?.dataPartner?.id
        val accountId = appModel.pluginData.value?.id
        segment?.trackScreen(
            ScreenEvents.MFA_OPENED,
            EventProperties(
                linkItem = itemId,
                errorCode = appModel.pluginData.value?.connection?.errorCode,
                accountId = accountId,
                errorMessage = errorText,
                mfaType = getMfaType(),
                mfaMessage = model.message,
                mfaHint = model.hint,
            ),
        )

        // BI tracking happens only when a public BI setting is present.
        if (Belsaro.instance.publicBi != null) {
            BiTracker.track("mfa - opened", itemId, accountId, mapOf("type" to accountModel.mfaFlow, "mfaType" to getMfaType()))
        }
    }

    private fun showPartnerLogo(dataPartner: ItemSearchResponse.Item) {
        val logo = requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView)
        PartnerLogoHelper.setPartnerLogo(
            logo,
            dataPartner,
            null,
            null,
        )
    }

    /**
     * Always returns true, so the press is always consumed. With a hidden single link item it
     * fills the shared action sheet model, with a destructive stop item at position 0 and a cancel
     * item at position 1, before showing the sheet; otherwise it finishes the activity.
     */
    override fun handleBackPress(): Boolean {
        if (AccountUtils.isSingleLinkItemHidden(accountModel)) {
            val list = ArrayList<ActionSheetItem>()
            list.add(
                list.size,
                ActionSheetItem(
                    "Stop my progress",
                    ::bottomAction,
                    position = 0,
                    destructive = true,
                ),
            )
            list.add(
                list.size,
                ActionSheetItem("Cancel", ::bottomAction, position = 1, destructive = false),
            )
            actionSheetModel.items = list
            actionSheetModel.query = getString(R.string.arg_may_stop_progress)
            actionSheetModel.label = getString(
                    R.string.arg_not_yet_connected,
                    appModel.step.value?.dataPartner?.name,
                    Belsaro.instance.config.companyName,
                )
            actionSheetModel.loading = false
            val bottomSheetDialogFragment = ModalBottomSheet()
            bottomSheetDialogFragment.show(
                parentFragmentManager,
                "TAG",
            )
        } else {
            (requireActivity()).finish()
        }
        return true
    }

    /**
     * Compares the nav controller's current destination with this screen's id; it is false while a
     * navigation away is in effect.
     */
    private fun isOnMfaDestination(): Boolean {
        return findNavController().currentDestination?.id == R.id.dataPartnerTwoFactorAuthFragment
    }

    /**
     * A type stored on AccountViewModel, which submitCode sets, takes priority over the type in
     * the loaded account.
     */
    private fun getMfaType() : String? {
        return accountModel.mfaType ?: accountModel.accountLiveData.value?.mfaType
    }

    /**
     * The trim predicate removes spaces and control characters, so a field holding only whitespace
     * counts as blank.
     */
    private fun isBlank(editText: EditText): Boolean {
        return editText.text.toString().trim { it <= ' ' }.isEmpty()
    }

    /**
     * Hides the soft keyboard each time the fragment resumes, using the view's window token; it
     * does nothing when there is no view.
     */
    override fun onResume() {
        super.onResume()
        // auto hide virtual keyboard
        view?.let { v ->
            val imm =
                v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                v.windowToken,
                0,
            )
        }
    }

    /**
     * Sets the refreshing flag before navigating so the connecting screen starts in its refreshing
     * state.
     */
    private fun navigateToConnecting() {
        animationModel.isRefreshing = true
        NavigationHelper.navigateSlide(
            findNavController(),
            R.id.dataPartnerConnectingFragment,
            null,
        )
    }

    /**
     * Tints the input background with the error colour; it does nothing when the fragment has no
     * context.
     */
    private fun showCodeError() {
        context?.let {
            val color = ContextCompat.getColor(it, R.color.arg_colorOminous10)

            requireView().findViewById<AppCompatEditText>(R.id.codeEditText).background.setColorFilter(
                color,
                PorterDuff.Mode.SRC_ATOP,
            )
        }
    }

    /**
     * Two request paths: with a pending session the code goes out as a user-action token and the
     * method returns early; without one it goes out as an MFA request for the account.
     */
    private fun submitCode() {
        accountModel.session?.let {
            var accountId = appModel.accountId.value ?: ""

            val mfaRequest = MfaToken(
                token = requireView().findViewById<AppCompatEditText>(R.id.codeEditText).text.toString(),
            )

            // The session is cleared before posting, so any later submission takes the MFA-post
            // path instead of reusing this action.
            accountModel.session = null
            accountModel.isBusy = false
            Api.instance.postUserAction(
                it.id!!,
                mfaRequest,
                ReloadAfterUpdateHandler(accountModel, accountId),
                ReloadAfterUpdateErrorHandler(accountModel),
            )

            return
        }

        var accountId = appModel.accountId.value

        // Falls back to the pay distribution user action type when neither model holds an MFA
        // type.
        var mfaType = getMfaType()
            ?: accountModel.accountLiveData.value?.payDistribution?.userAction?.type

        // The code is null when the input is hidden, for example email link confirmation, so only
        // the type is submitted.
        val code =
            if (requireView().findViewById<AppCompatEditText>(R.id.codeEditText).visibility != View.GONE)
                requireView().findViewById<AppCompatEditText>(R.id.codeEditText).text.toString()
        else null

        val mfaRequest = MfaRequest(code, mfaType = mfaType!!)
        // Stores the resolved type so that later getMfaType calls return it.
        accountModel.mfaType = mfaType
        accountModel.isBusy = false
        Api.instance.postMfa(
            accountId.toString(),
            mfaRequest,
            ReloadAfterSubmitHandler(accountModel, accountId.toString()),
            ReloadAfterSubmitErrorHandler(accountModel),
        )
    }

    /**
     * True only when a pay distribution config exists, the chosen categories include
     * update-pay-distribution, the partner supports pay distribution writes, and the update flow
     * flag is on.
     */
    private fun hasPayDistributionUpdate(): Boolean {
        return (
            Belsaro.instance.config.payDistributionConfig != null && appModel.categories.value?.contains(
                "update-pay-distribution",
            ) == true && appModel.step.value?.dataPartner?.features?.payDistributionWrite?.supported == true && Belsaro.instance.config.payDistributionUpdateFlow
            )
    }

    /**
     * Replacing the background drawable also drops any colour filter set by showCodeError.
     */
    private fun applyCodeBackground() {
        requireView().findViewById<AppCompatEditText>(R.id.codeEditText).setBackgroundResource(R.drawable.arg_rounded_corners_bg)
    }

    /**
     * Receives the position of the selected sheet item: position 0, stop progress, pops to the
     * activity's root, and cancel at position 1 has no branch.
     */
    private fun bottomAction(i: Int) {
        when (i) {
            0 -> (requireActivity() as BelsaroMainActivity).popToRoot()
        }
    }
}
