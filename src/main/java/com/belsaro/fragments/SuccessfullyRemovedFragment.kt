/*
 * Shows the confirmation screen after a data partner connection is removed. It fills in the
 * partner's name and logo and styles its two buttons from the shared theme and config. Three
 * activity-scoped view models share state with other screens, and each LinkRequest emitted by
 * appModel.step drives the text, the logo, the button setup and a screen-tracking event. The
 * button handlers read dataPartnerAccount, which is set in that same observer. A token-expiry
 * event replaces this screen with the token-expire screen.
 */
package com.belsaro.fragments

import android.content.Context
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
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.model.ItemSearchResponse.Item
import com.belsaro.helpers.AccountUtils
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.NavigationHelper
import com.belsaro.helpers.PartnerLogoHelper
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.AccountModel
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.LinkRequest
import com.belsaro.viewmodel.ListViewModel

class SuccessfullyRemovedFragment : Fragment(), BackPressHandler {

    private lateinit var listModel: ListViewModel
    private lateinit var appModel: AppModel
    private lateinit var accountModel: AccountModel
    /**
     * Assigned in the step observer just after configureButtons installs the click listener that
     * reads it, so by the time that listener runs it sees this value.
     */
    private lateinit var dataPartnerAccount: LinkRequest

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.arg_fragment_data_partner_successfully_removed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raises the view's Z so it draws above sibling views with a lower translation Z and
        // elevation.
        ViewCompat.setTranslationZ(view, 1F)
        // All three models are scoped to the activity, so other fragments in the same activity see
        // the same instances and values.
        appModel = ViewModelProvider(requireActivity())[AppModel::class.java]
        listModel = ViewModelProvider(requireActivity())[ListViewModel::class.java]
        accountModel = ViewModelProvider(requireActivity())[AccountModel::class.java]

        requireView().findViewById<View>(R.id.returnToSearchButton)
                .findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.darkTextColor)
        // The drawable must be set before tinting, because the next line filters whatever
        // background is then present; SRC_ATOP colours only the drawable's own pixels and keeps
        // its rounded shape.
        requireView().findViewById<View>(R.id.returnToSearchButton).setBackgroundResource(R.drawable.arg_rounded_corners_bg)
        requireView().findViewById<View>(R.id.returnToSearchButton).background.setColorFilter(appModel.colorThemes.shadowGrayColor, PorterDuff.Mode.SRC_ATOP)
        // A non-null config title wins; otherwise the bundled string is used, and the same rule
        // applies to the done button.
        requireView().findViewById<View>(R.id.returnToSearchButton).findViewById<AppCompatTextView>(R.id.label).text =
            Belsaro.instance.config.backToSearchButtonTitle ?: getString(R.string.arg_success_add_another_account)

        requireView().findViewById<View>(R.id.doneButton)
                .findViewById<AppCompatTextView>(R.id.label).text =
            Belsaro.instance.config.exitButtonTitle ?: getString(R.string.arg_done)
        requireView().findViewById<View>(R.id.doneButton).background.setColorFilter(appModel.colorThemes.accentColor, PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<View>(R.id.doneButton).findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.whiteColor);

        // Every emission runs configureButtons again, and setOnClickListener replaces the earlier
        // listeners rather than adding more.
        appModel.step.observe(viewLifecycleOwner, { linkRequest ->
            configureButtons()
            dataPartnerAccount = linkRequest

            linkRequest.dataPartner?.let { loadPartnerLogo(it) }

            // dataPartner must be non-null here, because the !! throws otherwise, even though the
            // surrounding lines use ?.
            val successText = getString(R.string.arg_successfully_removed_text, linkRequest.dataPartner!!.name)
            requireView().findViewById<TextView>(R.id.successTextView).text = successText
            requireView().findViewById<TextView>(R.id.disconnectedTitle).text = linkRequest.dataPartner?.name
            Belsaro.instance.segment?.trackScreen(
                    screen = ScreenEvents.REMOVED_CONNECTION_OPENED,
                    properties = EventProperties(
                            dataPartnerId = linkRequest.dataPartner?.id,
                            personId = linkRequest.accountId)
            )
        })

        Api.instance.showTokenExpireError.observe(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandled() == true) {
                NavigationHelper.navigateReplace(findNavController(), R.id.tokenExpireFragment, null)
            }
        }
        accountModel.reset()

    }

    // Returns true when the back press was handled here
    override fun handleBackPress(): Boolean {
        // With no accounts left, the screen clears the shared search results and slides to the
        // intro screen with isRoot set to true.
        if (!AccountUtils.hasAccounts(accountModel)) {
            listModel.searchResults.value = null
            val bundle = bundleOf("isRoot" to true)
            NavigationHelper.navigateSlide(findNavController(), R.id.introFragment, bundle)
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()

        view?.let {
            // Hides any soft keyboard still attached to this window; flags 0 means no special
            // conditions.
            val imm = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun finishActivity() {
        requireActivity().finish()
    }

    private fun configureButtons() {
        // The return button hides if either condition holds, while the toolbar back control
        // depends only on accounts. For example, with accounts present and showBackToSearchButton
        // false, the return button is gone but toolbar back stays visible.
        if (!AccountUtils.hasAccounts(accountModel) || !Belsaro.instance.config.showBackToSearchButton) {
            requireView().findViewById<View>(R.id.returnToSearchButton).visibility = View.GONE
        }
        if (!AccountUtils.hasAccounts(accountModel)) {
            requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).visibility = View.GONE
        }
        requireView().findViewById<View>(R.id.doneButton).setOnClickListener {
            // Sets the analytics environment before the activity finishes.
            Belsaro.instance.segment?.environment = "footer_button"
            finishActivity()
        }
        requireView().findViewById<View>(R.id.returnToSearchButton).setOnClickListener {
            Belsaro.instance.segment?.trackEvent(
                    event = TrackEvents.BACK_TO_SEARCH_CLICK,
                    properties = EventProperties(
                            dataPartnerId = dataPartnerAccount.dataPartner!!.id,
                            personId = dataPartnerAccount.accountId,
                            primaryElement = "revoked")
            )
            // Uses the activity's back handling instead of navigating directly, like the toolbar
            // back control below.
            activity?.onBackPressed()
        }
        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * Both callbacks hide the spinner whether the logo loads or fails. They use view?. so that a
     * callback arriving after the view is destroyed does nothing instead of throwing, as
     * requireView would.
     */
    private fun loadPartnerLogo(partnerModel: Item) {
        PartnerLogoHelper.setPartnerLogo(
            requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView),
            partnerModel,
            {
                view?.findViewById<ProgressBar>(R.id.partnerLogoProgressBar)?.visibility = View.GONE
            },
            {
                view?.findViewById<ProgressBar>(R.id.partnerLogoProgressBar)?.visibility = View.GONE
            }
        )
    }

    companion object

}
