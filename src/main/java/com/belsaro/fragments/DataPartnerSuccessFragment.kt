/*
 * Shows the screen that follows a successful data partner connection. It animates a checkmark,
 * styles and titles two buttons from the theme and app config, and wires the close, done and back
 * actions. All setup happens in onViewCreated using view models scoped to the activity. The step
 * LiveData then drives the success text, the partner logo and the analytics. Error and
 * token-expiry events switch to other screens only while this fragment is the current navigation
 * destination. The companion helpers take the fragment as an argument, because the nested observer
 * and listener classes are not inner classes and hold no outer reference.
 */
package com.belsaro.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.model.AccountStatus
import com.belsaro.api.model.ItemSearchResponse.Item
import com.belsaro.helpers.AccountUtils
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.BiTracker
import com.belsaro.helpers.Event
import com.belsaro.helpers.NavigationHelper
import com.belsaro.helpers.PartnerLogoHelper
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.AccountModel
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.InternalErrorModel
import com.belsaro.viewmodel.LinkRequest

/**
 * Besides being a Fragment, it takes part in back handling through handleBackPress, which can
 * finish the whole activity instead of popping the stack.
 */
class DataPartnerSuccessFragment : Fragment(), BackPressHandler {
    /**
     * The three view models are assigned in onViewCreated and must not be read before it runs.
     * They come from the activity's ViewModelProvider, so they are shared with the other fragments
     * of the same activity.
     */
    private lateinit var viewModel : AccountModel
    private lateinit var appModel : AppModel
    private lateinit var internalErrorModel : InternalErrorModel

    /**
     * Holds the step's data partner as it was when the view was created. isPayDistributionUpdate
     * and the Back to Search click read it, while SuccessTextObserver reads the partner from each
     * new LinkRequest instead.
     */
    private var partnerData: Item? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.arg_fragment_data_partner_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raises the root view's elevation so it draws above sibling views with a lower Z in the
        // same parent.
        ViewCompat.setTranslationZ(view, 1f)
        // Animations
        // Scale the bg
        val scaleAnimation = ScaleAnimation(1f, .6f, 1f, .6f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            // fillAfter keeps the end state, here 60% size, after the animation stops instead of
            // snapping back.
            fillAfter = true
            duration = 700 // Scale to 60% in 700ms
        }
        // Fade out
        val fadeOutAnimation = AlphaAnimation(1f, 0f).apply {
            fillAfter = true
            duration = 700 // Fade out in 700ms
        }
        // Slide down into place
        val slideUpAnimation =
                TranslateAnimation(0f, 0f, -70f, 0f).apply {
                    fillAfter = true
                    duration = 700 // Move down 70 px in 700ms
                }
        // Fade in
        val fadeInAnimation = AlphaAnimation(0f, 1f).apply {
            fillAfter = true
            duration  = 700 // Fade in in 700ms
        }
        // Put the slide down + fade in animation together
        val checkmarkAnimationSet = AnimationSet(false).apply {
            addAnimation(fadeInAnimation)
            addAnimation(slideUpAnimation)
        }
        // Assign to the checkmark image
        val successIcon = requireView().findViewById<ImageView>(R.id.checkmarkImage)
        successIcon.startAnimation(checkmarkAnimationSet)
        // Spin
        val spinAnimation = RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 1400 // One full turn every 1400ms
            repeatCount = Animation.INFINITE // Infinite spin
            // A linear interpolator keeps the turn at a steady 360/1400, about 0.26 degrees per
            // ms, with no easing at the start or end of each loop.
            interpolator = LinearInterpolator()
        }
        // Spinning + scaling + fading combined (not started)
        val backgroundAnimationSet = AnimationSet(false).apply {
            addAnimation(scaleAnimation)
            addAnimation(fadeOutAnimation)
            addAnimation(spinAnimation)
        }

        viewModel = ViewModelProvider(requireActivity()).get(AccountModel::class.java)

        appModel = ViewModelProvider(requireActivity()).get(AppModel::class.java)

        internalErrorModel = ViewModelProvider(requireActivity()).get(InternalErrorModel::class.java)


        // The logo URL from the app model fills the successLoginHolder image. The partner's own
        // logo goes into a different view, partnerLogoImageView, once the step observer fires.
        val logoUrl = appModel.loadLogoUrl()
        val dataPartnerLogoImage = requireView().findViewById<AppCompatImageView>(R.id.successLoginHolder)
        PartnerLogoHelper.loadImageInto(logoUrl, dataPartnerLogoImage, null, null)




        // Search Again Button
        val backToSearchButton = requireView().findViewById<View>(R.id.returnToSearchButton)
        backToSearchButton.findViewById<AppCompatTextView>(R.id.label)
            ?.setTextColor(appModel.colorThemes.darkTextColor)
        // The background is set before the color filter, because the filter applies to whatever
        // drawable is the background at that moment. SRC_ATOP tints the rounded shape while
        // keeping its transparent corners.
        backToSearchButton?.setBackgroundResource(R.drawable.arg_rounded_corners_bg)
        backToSearchButton?.background?.setColorFilter(appModel.colorThemes.shadowGrayColor, PorterDuff.Mode.SRC_ATOP)

        val customTitleForAddAnotherAccount: String? = Belsaro.instance.config.backToSearchButtonTitle
        // A null config title falls back to the bundled string resource; any non-null value is
        // shown as is.
        when ( customTitleForAddAnotherAccount ) {
            null -> backToSearchButton?.findViewById<AppCompatTextView>(R.id.label)?.text = getString(R.string.arg_success_add_another_account)
            else -> backToSearchButton?.findViewById<AppCompatTextView>(R.id.label)?.text = customTitleForAddAnotherAccount
        }
        // Done Button
        val doneButton = requireView().findViewById<View>(R.id.doneButton)
        doneButton.findViewById<AppCompatTextView>(R.id.label)
            ?.setTextColor(appModel.colorThemes.whiteColor)
        doneButton?.setBackgroundResource(R.drawable.arg_rounded_corners_bg)
        doneButton?.background?.setColorFilter(appModel.colorThemes.accentColor, PorterDuff.Mode.SRC_ATOP)

        val customTitleFromConfig: String? = Belsaro.instance.config.exitButtonTitle
        // Same fallback as above: when exitButtonTitle is null, the Done button shows the arg_done
        // string.
        when ( customTitleFromConfig ) {
            null -> doneButton?.findViewById<AppCompatTextView>(R.id.label)?.text = getString(R.string.arg_done)
            else -> doneButton?.findViewById<AppCompatTextView>(R.id.label)?.text = customTitleFromConfig
        }

        // Click listeners
        backToSearchButton?.setOnClickListener(BackToSearchClickListener(this))
        doneButton?.setOnClickListener(DoneClickListener(this))
        requireView().findViewById<AppCompatImageView>(R.id.successExitButton)
                .setOnClickListener(ExitClickListener(this))
        // Show / Hide 'Back to Search' Button
        if(!shouldShowBackToSearch()) {
            backToSearchButton?.visibility = View.GONE
        }

        // The observers are bound to viewLifecycleOwner, so LiveData delivers values only while
        // the view is at least started. That means partnerData, assigned at the end of this
        // method, is already set when the first callback runs.
        appModel.step.observe(viewLifecycleOwner, SuccessTextObserver(this))

        viewModel.errorEvent.observe(viewLifecycleOwner, ErrorObserver(this))

        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, TokenExpireObserver(this))

        requireView().findViewById<ConstraintLayout>(R.id.successToolbarCloseHolder)
                .setOnClickListener(CloseClickListener(this))

        partnerData = appModel.step.value?.dataPartner
    }

    /**
     * When Back to Search is shown, this returns false and the back press is not consumed here.
     * Otherwise it finishes the activity and reports the press as handled.
     */
    override fun handleBackPress(): Boolean {
        
        if(shouldShowBackToSearch()) { // back to search should be the no-op option
            return false
        }

        // return true / false to indicate whether to allow the back nav or not
        requireActivity().finish()
        return true
    }

    companion object {
        /**
         * Every condition must hold in turn. Take a config with payDistributionConfig set and
         * payDistributionUpdateFlow true, categories containing "update-pay-distribution", a
         * partner whose payDistributionWrite is supported, and status UPDATE_SCHEDULED: this gives
         * true. A null status also passes, because null != IDLE.
         */
        private fun isPayDistributionUpdate(thisFragment: DataPartnerSuccessFragment): Boolean {
            val isAllowed = Belsaro.instance.config.payDistributionConfig != null
            if (isAllowed) {
                // Categories with no value yet count as not in pay distribution; without a
                // payDistributionConfig the check is skipped entirely.
                val inPayDistribution = thisFragment.appModel.categories.value?.contains("update-pay-distribution") == true
                if (inPayDistribution) {
                    val partnerSupportsUpdate = thisFragment.partnerData?.features?.payDistributionWrite?.supported == true
                    if (partnerSupportsUpdate) {
                        val userStatus = thisFragment.appModel.pluginData.value?.payDistribution?.status
                        return userStatus != AccountStatus.IDLE && Belsaro.instance.config.payDistributionUpdateFlow
                    }
                }
            }
            return false
        }

        /**
         * Compares the NavController's current destination id with this fragment's id. A null
         * current destination yields false.
         */
        private fun isOnSuccessDestination(thisFragment: DataPartnerSuccessFragment): Boolean {
            return thisFragment.findNavController().currentDestination?.id == R.id.dataPartnerSuccessFragment
        }

        private fun loadPartnerLogo(thisFragment: DataPartnerSuccessFragment, partnerData: Item) {
            val dataPartnerLogoImage = thisFragment.requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView)
            PartnerLogoHelper.setPartnerLogo(dataPartnerLogoImage, partnerData, null, null)
        }

        private fun finishActivity(thisFragment: DataPartnerSuccessFragment) {
            thisFragment.requireActivity().finish()
        }
    }

    private class SuccessTextObserver(private val thisFragment: DataPartnerSuccessFragment) : Observer<LinkRequest?> {
        /**
         * Runs for every step value. A null LinkRequest still updates the text and sends
         * analytics, with a null partner id.
         */
        override fun onChanged(linkRequest: LinkRequest?) {
            linkRequest?.dataPartner?.let {
                loadPartnerLogo(thisFragment, it)
            }
            val successTextView = thisFragment.requireView().findViewById<TextView>(R.id.successTextView)
            var successText = thisFragment.getString(R.string.arg_success_text)
            val isPayDistributionUpdate = isPayDistributionUpdate(thisFragment)
            // Text choice: a non-pay-distribution case keeps arg_success_text. A pay distribution
            // update with status UPDATE_SCHEDULED shows the scheduled prompt and retitles the
            // screen "submitted". Any other status shows the pay distribution success prompt.
            if(isPayDistributionUpdate) {
                val status = thisFragment.appModel.pluginData.value?.payDistribution?.status
                if(status == AccountStatus.UPDATE_SCHEDULED) {
                    successText = thisFragment.getString(R.string.arg_pds_scheduled_prompt)
                    thisFragment.requireView().findViewById<TextView>(R.id.successTitleTextView).text =
                            thisFragment.getString(R.string.arg_submitted)
                } else {
                    successText = thisFragment.getString(R.string.arg_pds_success_prompt)
                }
            }
            successTextView.text = successText
            val connectionStatus = if (isPayDistributionUpdate) "pd_success" else "connection_success"
            val linkItem = linkRequest?.dataPartner?.id
            // The value taken from accountId is sent as the user id in both the screen event
            // and the BI event.
            val currentUserId = thisFragment.appModel.accountId.value
            // The screen label is "pd_success" or "connection_success", following the pay
            // distribution check. The screen event is sent only when segment is non-null.
            Belsaro.instance.segment?.trackScreen(ScreenEvents.CONNECTION_SUCCESS_OPEN,
                    EventProperties(userId = currentUserId, dataPartner = linkItem, screen = connectionStatus))
            // BI tracking is independent of segment and runs only when publicBi is configured.
            if (Belsaro.instance.publicBi != null) {
                val biEventName = if (isPayDistributionUpdate) "pd success - opened" else "success - opened"
                BiTracker.track(biEventName, linkItem, currentUserId)
            }
        }
    }

    private class ErrorObserver(private val thisFragment: DataPartnerSuccessFragment) : Observer<Event<Throwable>> {
        override fun onChanged(event: Event<Throwable>) {
            // The destination check comes before getContentIfNotHandled, so when another screen is
            // current the event is not taken here.
            if (isOnSuccessDestination(thisFragment)) {
                event.getContentIfNotHandled()?.let {
                    // The throwable is written to the shared error model before navigating to the
                    // error destination in place of this one.
                    thisFragment.internalErrorModel.errorEvent.value = it
                    NavigationHelper.navigateReplace(thisFragment.findNavController(), R.id.errorFragment, null)
                }
            }
        }
    }

    private class TokenExpireObserver(private val thisFragment: DataPartnerSuccessFragment) : Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>) {
            if (isOnSuccessDestination(thisFragment)) {
                // A handled event whose value is false is consumed but causes no navigation.
                event.getContentIfNotHandled()?.let { expire ->
                    if (expire) {
                        NavigationHelper.navigateReplace(thisFragment.findNavController(), R.id.tokenExpireFragment, null)
                    }
                }
            }
        }
    }

    private class BackToSearchClickListener(private val thisFragment: DataPartnerSuccessFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            val isPayDistributionUpdate = isPayDistributionUpdate(thisFragment)
            val connectionStatus = if (isPayDistributionUpdate) "pd_success" else "connection_success"
            // The click event's origin reuses the same "pd_success"/"connection_success" label as
            // the screen event.
            Belsaro.instance.segment?.let {
                val linkItem = thisFragment.partnerData?.id
                val currentUserId = thisFragment.appModel.accountId.value
                it.trackEvent(TrackEvents.BACK_TO_SEARCH_CLICK,
                        EventProperties(userId = currentUserId, dataPartner = linkItem, origin = connectionStatus))
            }
            // After tracking, the button delegates to the activity's back press handling instead
            // of navigating directly.
            thisFragment.requireActivity().onBackPressed()
        }
    }

    private class DoneClickListener(private val thisFragment: DataPartnerSuccessFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Done records "footer_button" while the close and exit icons record "x". The label is
            // set on segment before the activity finishes.
            Belsaro.instance.segment?.environment = "footer_button"
            finishActivity(thisFragment)
        }
    }

    private class CloseClickListener(private val thisFragment: DataPartnerSuccessFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            Belsaro.instance.segment?.environment = "x"
            finishActivity(thisFragment)
        }
    }

    private class ExitClickListener(private val thisFragment: DataPartnerSuccessFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            Belsaro.instance.segment?.environment = "x"
            finishActivity(thisFragment)
        }
    }

    /**
     * Requires both AccountUtils.isSingleLinkItemHidden on the account model and the
     * showBackToSearchButton config flag. The result controls both the button's visibility and the
     * back-press behaviour.
     */
    private fun shouldShowBackToSearch() : Boolean {
        return AccountUtils.isSingleLinkItemHidden(viewModel) && Belsaro.instance.config.showBackToSearchButton
    }

    override fun onResume() {
        super.onResume()

        // Hides any soft keyboard left open by an earlier screen using this view's window token.
        // The call is skipped when the view is null.
        view?.let { view ->
            val systemService = view.context.getSystemService(Context.INPUT_METHOD_SERVICE)
            val inputMethodManager = systemService as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
