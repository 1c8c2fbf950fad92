/*
 * Shows a form for adding or editing a bank account and hands the result to the activity-scoped
 * AccountViewModel. An account already in linkLiveData prefills the fields and switches the screen
 * to edit mode. The account type comes back from the pushed imageListFragment through the shared
 * ItemSelectionViewModel. Confirm validates the fields, tints any invalid ones, posts a new
 * BankAccount through postSession and then clears the shared link state. Back, when
 * hasLoadedAccount is set, re-posts the originally loaded account and resets the same shared
 * state.
 */
package com.belsaro.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.adapters.ImageListAdapter
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.model.BankAccount
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.NavigationHelper
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.ItemSelectionViewModel
import com.belsaro.viewmodel.LinkViewModel
import java.util.LinkedList

internal class DataPartnerAddBankFragment : Fragment(), BackPressHandler {

    private lateinit var title: TextView
    private lateinit var confirm: Button
    private lateinit var back: ConstraintLayout
    private lateinit var accountNameInput: AppCompatEditText
    private lateinit var routingNumberInput: AppCompatEditText
    private lateinit var accountNumberInput: AppCompatEditText
    private lateinit var errorMessageHolder: TextView
    /**
     * Account loaded for editing, or null when adding; handleBackPress posts it back so that
     * cancelling leaves the original session value in place.
     */
    private var selectedAccount: BankAccount? = null
    /**
     * Set once a valid submission starts and cleared only in onViewCreated, so repeated taps
     * cannot post twice.
     */
    private var submitting: Boolean = false
    /**
     * True when an account was preloaded; analytics report allowAddBank as its inverse.
     */
    private var editMode: Boolean = false

    private lateinit var accountModel: AccountViewModel
    private lateinit var appModel: LinkViewModel
    private lateinit var imageListMode: ItemSelectionViewModel

    /**
     * Filled by submitForm and read by highlightErrors; each field appears at most once per
     * submit.
     */
    private val fieldErrors = arrayListOf<FieldError>()
    /**
     * Starts as the placeholder text that updateAccountType shows in grey.
     */
    private var accountType = "Account type"

    /**
     * One value per validated input; highlightErrors maps each value to the background it tints.
     */
    enum class FieldError {
        NAME, ROUTING, ACCOUNT
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.arg_fragment_data_partner_payment_distribution_add_bank,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Raises the fragment's root view so it draws above sibling views with a lower Z.
        ViewCompat.setTranslationZ(view, 1f)

        // Activity-scoped providers return the same instances that other fragments of this
        // activity use, which is how the selection and the account travel between screens.
        accountModel =
            ViewModelProvider(requireActivity())[AccountViewModel::class.java]
        appModel =
            ViewModelProvider(requireActivity())[LinkViewModel::class.java]
        imageListMode =
            ViewModelProvider(requireActivity())[ItemSelectionViewModel::class.java]

        // LiveData delivers the current value only once the view lifecycle is started, after this
        // method returns, so a pending selection overrides the type copied from linkLiveData
        // below.
        imageListMode.selectedItem.observe(viewLifecycleOwner) {
            onAccountTypeChanged(it)
        }

        title = view.findViewById(R.id.toolbarTitleTextView)
        confirm = view.findViewById(R.id.pdsAddBankConfirm)

        back = view.findViewById(R.id.toolbarBackHolder)

        accountNameInput = view.findViewById(R.id.accountName)
        hideKeyboardOnFocusLost(accountNameInput)
        routingNumberInput = view.findViewById(R.id.routingNumber)
        hideKeyboardOnFocusLost(routingNumberInput)
        accountNumberInput = view.findViewById(R.id.accountNumber)
        hideKeyboardOnFocusLost(accountNumberInput)
        errorMessageHolder = view.findViewById(R.id.errorMessageHolder)

        // Prefills every input from the account under edit; a null accountType falls back to a
        // fixed label.
        val selectedAccount = accountModel.linkLiveData.value
        if (selectedAccount != null) {
            accountModel.linkLiveData.value.let {
                this.selectedAccount = it

                accountNameInput.setText(it?.bankName)
                routingNumberInput.setText(it?.routingNumber)
                accountNumberInput.setText(it?.accountNumber)
                accountType = it?.accountType ?: "Account Type"
                updateAccountType(accountType)
            }
        }

        back.setOnClickListener {
            navigateBack()
        }

        // Runs even when nothing was prefilled, so the placeholder styling is applied on a fresh
        // form.
        updateAccountType(accountType)

        val button = requireView().findViewById<View>(R.id.accountTypeInput).findViewById<Button>(R.id.button)
        // Each option uses the same string as both its id and its title, built from the string
        // array on every click.
        button.setOnClickListener {
            val options = resources.getStringArray(R.array.arg_bank_account_types).toList().map {
                ImageListAdapter.AuthFieldOption(it, it, null, null)
            }
            imageListMode.selectedCategory = "Account type"
            imageListMode.provideItems(LinkedList(options))
            NavigationHelper.navigatePush(findNavController(), R.id.imageListFragment, null)
        }

        // SRC_ATOP tints only the drawable's opaque pixels, so the button keeps its shape.
        confirm.background.setColorFilter(
            appModel.colorThemes.accentColor,
            PorterDuff.Mode.SRC_ATOP
        )
        confirm.setTextColor(appModel.colorThemes.whiteColor)

        if (accountModel.linkLiveData.value != null) {
            title.text = getString(R.string.arg_add_bank_fragment_title_edit)
            confirm.text = getString(R.string.arg_save)
            editMode = true
        }

        // Marks that this screen now owns the shared link state; handleBackPress resets that state
        // only while this flag is true.
        accountModel.hasLoadedAccount = true
        submitting = false
        confirm.setOnClickListener {
            submitForm()
        }

        // analytics
        Belsaro.instance.segment?.trackScreen(
            ScreenEvents.ADD_BANK_SCREEN_OPENED,
            EventProperties(
                dataPartnerId = appModel.step.value?.dataPartner?.id,
                userId = appModel.pluginData.value?.id,
                allowAddBank = !editMode
            )
        )
    }

    /**
     * Stores the picked option's title, which submitForm later sends as the account type.
     */
    private fun onAccountTypeChanged(it: ImageListAdapter.AuthFieldOption) {
        this.accountType = it.title
        updateAccountType(this.accountType)
    }

    /**
     * Always returns true and pops the back stack itself, so the back press counts as handled.
     */
    override fun handleBackPress(): Boolean {
        if (accountModel.hasLoadedAccount) {
            // An empty error list makes highlightErrors clear all three tints.
            fieldErrors.clear()
            highlightErrors()

            accountModel.postSession(selectedAccount)
            imageListMode.reset()

            // Clearing the link makes the next opening of this screen start in add mode.
            accountModel.postLink(null)
            accountModel.hasLoadedAccount = false
        }

        findNavController().popBackStack()

        return true
    }

    private fun navigateBack() {
        requireActivity().onBackPressed()
    }

    /**
     * Tracks analytics on every tap, valid or not, then checks the lengths: name 2 to 50
     * characters, routing exactly 9, account 6 to 17. For example, the routing value "12345678"
     * has length 8, so ROUTING is added and nothing is posted.
     */
    private fun submitForm() {
        Belsaro.instance.segment?.trackEvent(
            TrackEvents.ADD_BANK_CONFIRM_CLICKED,
            EventProperties(
                dataPartnerId = appModel.step.value?.dataPartner?.id,
                userId = appModel.pluginData.value?.id,
                allowAddBank = !editMode
            )
        )

        fieldErrors.clear()

        var valid = true
        if (accountNameInput.text.toString().length < 2) {
            fieldErrors.add(FieldError.NAME)
            valid = false
        } else if (accountNameInput.text.toString().length > 50) {
            fieldErrors.add(FieldError.NAME)
            valid = false
        }

        if (routingNumberInput.text.toString().length != 9) {
            fieldErrors.add(FieldError.ROUTING)
            valid = false
        }

        if (accountNumberInput.text.toString().length < 6) {
            fieldErrors.add(FieldError.ACCOUNT)
            valid = false
        } else if (accountNumberInput.text.toString().length > 17) {
            fieldErrors.add(FieldError.ACCOUNT)
            valid = false
        }

        highlightErrors()

        // Highlighting happens before this check, so invalid fields are tinted even when
        // submission is blocked.
        if (valid && !submitting) {
            submitting = true
            // If the type still equals the placeholder resource string, checking is sent instead;
            // for example, an untouched picker submits the arg_checking value.
            val accountType =
                if (this.accountType != getString(R.string.arg_account_type_label)) {
                    this.accountType
                } else {
                    getString(R.string.arg_checking)
                }

            accountModel.postSession(
                BankAccount(
                    accountNameInput.text.toString(),
                    routingNumberInput.text.toString(),
                    accountNumberInput.text.toString(),
                    accountType,
                    true
                )
            )

            imageListMode.reset()
            accountModel.postLink(null)
            // hasLoadedAccount is cleared before navigating, so a later handleBackPress skips its
            // reset block and does not post selectedAccount over this new session.
            accountModel.hasLoadedAccount = false

            navigateBack()
        }
    }

    /**
     * Sets the picker button's text and uses grey when it equals the literal placeholder and black
     * otherwise; the comparison is exact and case-sensitive.
     */
    private fun updateAccountType(title: String) {
        val button = requireView().findViewById<View>(R.id.accountTypeInput).findViewById<Button>(R.id.button)
        button.text = title
        if (title == "Account type") {
            requireView().findViewById<View>(R.id.accountTypeInput).findViewById<Button>(R.id.button)
                .setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.arg_colorGrey40
                    )
                )
        } else {
            requireView().findViewById<View>(R.id.accountTypeInput).findViewById<Button>(R.id.button)
                .setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.arg_colorBlack
                    )
                )
        }
    }

    /**
     * All three filters are cleared first so that fields fixed since the last submit lose their
     * tint; only the fields listed in fieldErrors are tinted again.
     */
    private fun highlightErrors() {
        accountNumberInput.background.clearColorFilter()
        routingNumberInput.background.clearColorFilter()
        accountNameInput.background.clearColorFilter()

        for (field in fieldErrors) {
            val primaryColor = ContextCompat.getColor(requireContext(), R.color.arg_colorOminous10)
            when (field) {
                FieldError.NAME -> {
                    accountNameInput.background.setColorFilter(
                        primaryColor,
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
                FieldError.ROUTING -> {
                    routingNumberInput.background.setColorFilter(
                        primaryColor,
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
                FieldError.ACCOUNT -> {
                    accountNumberInput.background.setColorFilter(
                        primaryColor,
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
        }
    }

    private fun hideKeyboard(view: View) {
        // Hides the soft keyboard attached to the window that holds this view, using the view's
        // window token.
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The keyboard is hidden only when focus leaves the field, not when it arrives.
     */
    private fun hideKeyboardOnFocusLost(view: View) {
        view.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(view)
            }
        }
    }

}
