/*
 * Shows the waiting screen while a data-partner account connects, and routes the link flow from
 * the account status it polls. onViewCreated gets activity-scoped view models, registers observers
 * tied to the view lifecycle, and starts the loading-circle animators. When the account model is
 * busy, it also starts two timeout timers. ConnectionStatusObserver reads each account update and
 * either asks for the account again after 3 seconds or leaves for two-factor, confirmation,
 * success or an error screen picked by handleErrorMapping. Each leave first calls cancelTimers,
 * then waits 1.1 s on a Timer thread and hops back to the UI thread; timeoutStage, written by
 * timer threads, swaps the dotted subtitle for a timeout message.
 */
package com.belsaro.fragments

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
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
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.model.Account
import com.belsaro.api.model.ConnectionStatus
import com.belsaro.api.model.ItemSearchResponse
import com.belsaro.api.model.AccountStatus
import com.belsaro.components.ActionSheetItem
import com.belsaro.components.LoadingCircle
import com.belsaro.components.ModalBottomSheet
import com.belsaro.helpers.AccountUtils
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.Event
import com.belsaro.helpers.NavigationHelper
import com.belsaro.helpers.PartnerLogoHelper
import com.belsaro.helpers.ScreenEvents
import com.belsaro.api.analytics.EventProperties
import com.belsaro.viewmodel.AccountModel
import com.belsaro.viewmodel.ActionSheetModel
import com.belsaro.viewmodel.AnimationModel
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.InternalErrorModel
import com.belsaro.viewmodel.LinkRequest
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * Also handles back presses: handleBackPress returns true on both of its paths, so the caller
 * always treats the press as consumed.
 */
class DataPartnerConnectingFragment : Fragment(), BackPressHandler {

    private lateinit var appModel: AppModel
    private lateinit var accountModel: AccountModel
    private lateinit var animationModel: AnimationModel
    private lateinit var actionSheetModel: ActionSheetModel
    private lateinit var internalErrorModel: InternalErrorModel
    
    /**
     * True from onCreateView until ConnectionStatusObserver sees its first value, which then
     * resets it to false.
     */
    private var skipFirstUpdate = false
    private var dotCount = 0
    /**
     * Holds the sheet that handleBackPress shows. Dismissal looks the sheet up by its tag rather
     * than through this field.
     */
    private var connectingActionSheet: ModalBottomSheet? = null
    /**
     * Kept so cancelTimers can cancel the task. It stays null when the account model was not busy,
     * and the cancel call is then skipped.
     */
    private var phase1Task: TimerTask? = null
    private var phase2Task: TimerTask? = null
    /**
     * Lowercased partner id, set by PartnerUpdateObserver and sent as linkItem with the
     * screen-tracking event.
     */
    private var partnerNameLower: String = ""
    /**
     * setSubtitleToPhase compares this value with restingPhase to decide whether to rewrite the
     * subtitle.
     */
    private var connectionPhase = 1
    /**
     * Only read in this class, so it stays 1, and a phase of 1 leaves the subtitle as it is.
     */
    private var restingPhase = 1
    /**
     * Read from the current step when the view is created, or empty when no step or partner is
     * set. It is used in the security notice, the timeout subtitle and the back-press sheet label.
     */
    private var partnerName: String = ""
    /**
     * 1 until the first timeout fires, 2 after TimeoutPhase1Task, 3 after TimeoutPhase2Task. Timer
     * threads write it and setDotAnimationText reads it on the UI thread.
     */
    private var timeoutStage = 1
    /**
     * Defaults of 30 s and 90 s. They are replaced from settings only in the busy branch of
     * onViewCreated. Both timers are scheduled at the same moment, so the second fires 90 s after
     * the view opens, not 90 s after the first.
     */
    private var phase1TimeoutMs = 30000L
    private var phase2TimeoutMs = 90000L

    /**
     * Inflates the layout without attaching it; the container only supplies layout parameters.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Set before the view and its observers exist so ConnectionStatusObserver ignores the
        // account value LiveData replays on subscribe; without it a stale status from an earlier
        // attempt would trigger navigation the moment this screen opens. A replayed status that is
        // still in progress is handled: it may be the reply to the request that opened this screen.
        skipFirstUpdate = true
        return inflater.inflate(R.layout.arg_fragment_data_partner_connecting, container, false)
    }

    /**
     * Order matters here: the view models must exist before the observers and timers that read
     * them. Observers use viewLifecycleOwner, so they stop when the view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raises the view's z to 1, so it draws above sibling views with a lower z in the same
        // parent.
        ViewCompat.setTranslationZ(view, 1f)
        
        // Initialize ViewModels
        internalErrorModel = ViewModelProvider(requireActivity()).get(InternalErrorModel::class.java)
        // All view models are scoped to the activity, so they share state with the other screens
        // of the flow that use the same activity.
        accountModel = ViewModelProvider(requireActivity()).get(AccountModel::class.java)
        appModel = ViewModelProvider(requireActivity()).get(AppModel::class.java)
        animationModel = ViewModelProvider(requireActivity()).get(AnimationModel::class.java)
        actionSheetModel = ViewModelProvider(requireActivity()).get(ActionSheetModel::class.java)
        
        // A form sent again starts without the error of the last attempt
        accountModel.clearError()
        
        // Observe app model step changes
        appModel.step.observe(viewLifecycleOwner, PartnerUpdateObserver(this))
        
        // Observe account changes
        accountModel.accountLiveData.observe(viewLifecycleOwner, ConnectionStatusObserver(this))
        
        // Observe token expiration
        val api = Api.instance
        // Api.instance is a shared singleton. This observer also stops with the view lifecycle.
        api.showTokenExpireError.observe(viewLifecycleOwner, TokenExpireObserver(this))
        
        // Observe errors
        accountModel.errorEvent.observe(viewLifecycleOwner, ErrorObserver(this))
        
        // Setup back button
        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener(BackClickListener(this))
        
        // Setup close button
        requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).setOnClickListener(CloseClickListener(this))
        
        // Configure UI based on search state
        if (!AccountUtils.isSingleLinkItemHidden(accountModel)) {
            // With the single link item shown, the toolbar offers only close; back is hidden.
            requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).visibility = View.GONE
        }
        
        // Setup loading animation
        val loadingCircle = requireView().findViewById<LoadingCircle>(R.id.animation)
        // The circle reads shared state from the animation model. The two callbacks route its
        // phase and dot changes into setSubtitleToPhase and setDotAnimationText.
        loadingCircle.model = animationModel
        loadingCircle.phaseCallback = SubtitlePhaseCallback(this)
        loadingCircle.dotSetCallback = DotSetCallback(this)
        
        // Take over the progress kept in the model and clear it there
        val savedModel = loadingCircle.model
        // Entered when there is no model or its retryCount is non-zero, and retryCount is read as
        // milliseconds of progress already shown. For example, retryCount 60000 gives
        // savedProgressMs 60000. The resumed animator then runs from 60000 to 240000 over 180000
        // ms. A null model gives 0.
        if (savedModel == null || savedModel.retryCount != 0) {
            val model = loadingCircle.model
            loadingCircle.savedProgressMs = model?.retryCount ?: 0
            // Clearing the value here stops a later open of this screen from resuming the same
            // progress twice.
            model?.retryCount = 0
        }
        
        // Check if it's refreshing mode
        if (loadingCircle.model?.isRefreshing ?: false) {
            // Hide original progress bars, show solo one
            loadingCircle.findViewById<ProgressBar>(R.id.progressBar3).visibility = View.GONE
            // In refreshing mode the three staged bars give way to a single bar.
            loadingCircle.findViewById<ProgressBar>(R.id.progressBar2).visibility = View.GONE
            loadingCircle.findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE
            loadingCircle.findViewById<ProgressBar>(R.id.progressBarSolo).visibility = View.VISIBLE
            
            // Set target phase based on current activity state
            val model = loadingCircle.model
            // 5 when the model is active and 4 otherwise. In setSubtitleToPhase these values show
            // "Updating" and "Confirming".
            loadingCircle.targetPhase = if (model?.isActive ?: false) 5 else 4
            
            // The active flag is used once, then cleared, and the circle is reset before new
            // animators start.
            model?.isActive = false
            loadingCircle.reset()
            
            // Start smooth progress animation
            val progressAnimator = ValueAnimator.ofInt(0, 240000)
            // The range equals the duration, so the animated value tracks elapsed milliseconds
            // over the four minutes.
            progressAnimator.setDuration(240000L)
            progressAnimator.addUpdateListener(LoadingCircle.ProgressListener(loadingCircle))
            progressAnimator.start()
            loadingCircle.progressAnimator = progressAnimator
            
            // Calculate bounce distance using display width
            val screenWidth = Resources.getSystem().displayMetrics.widthPixels.toFloat()
            // Resources.getSystem gives the whole display width, not the window's. On a 1080 px
            // wide screen this is 518.4 px; the resumed branch uses 0.74, which gives 799.2 px.
            val bounceDistance = screenWidth * 0.48f
            
            // 0 to 30 and back, 1 s each way, repeated without end, so one full swing takes 2 s.
            val bounceAnimator = ValueAnimator.ofInt(0, 30)
            bounceAnimator.repeatMode = ValueAnimator.REVERSE
            bounceAnimator.repeatCount = ValueAnimator.INFINITE
            bounceAnimator.setDuration(1000L)
            bounceAnimator.addUpdateListener(LoadingCircle.BounceListener(loadingCircle, bounceDistance))
            bounceAnimator.start()
            loadingCircle.bounceAnimator = bounceAnimator
            
            // The flag is consumed here, so the next view creation takes the resumed branch.
            animationModel.isRefreshing = false
        } else {
            val progressAnimator = ValueAnimator.ofInt(loadingCircle.savedProgressMs, 240000)
            // Keeps the rate at one unit per millisecond and the same 240000 end point. With saved
            // progress 60000 the duration is 180000 ms.
            progressAnimator.setDuration((240000 - loadingCircle.savedProgressMs).toLong())
            progressAnimator.addUpdateListener(LoadingCircle.ResumedProgressListener(loadingCircle))
            progressAnimator.start()
            loadingCircle.progressAnimator = progressAnimator
            
            // Calculate bounce distance for resumed animation using display width
            val screenWidth = Resources.getSystem().displayMetrics.widthPixels.toFloat()
            val bounceDistance = screenWidth * 0.74f
            
            val bounceAnimator = ValueAnimator.ofInt(0, 30)
            bounceAnimator.repeatMode = ValueAnimator.REVERSE
            bounceAnimator.repeatCount = ValueAnimator.INFINITE
            bounceAnimator.setDuration(1000L)
            bounceAnimator.addUpdateListener(LoadingCircle.ResumedBounceListener(loadingCircle, bounceDistance))
            bounceAnimator.start()
            loadingCircle.bounceAnimator = bounceAnimator
        }
        
        // Start dot animation
        val dotAnimator = ValueAnimator.ofInt(1, 4)
        // Cycles through 1 to 4 each second without end. setDotAnimationText caps the dot count it
        // gets at 3.
        dotAnimator.setDuration(1000L)
        dotAnimator.repeatCount = ValueAnimator.INFINITE
        dotAnimator.addUpdateListener(LoadingCircle.DotsCycleListener(loadingCircle))
        dotAnimator.start()
        // Each animator is stored on the circle so onDestroyView and TimeoutPhase2Task can cancel
        // it.
        loadingCircle.dotAnimator = dotAnimator
        
        // Setup timeout timers if busy
        if (accountModel.isBusy) {
            // Timeouts come from the "connecting" entry of the settings map, in seconds. A missing
            // map, entry or field falls back to 30 and 90.
            val settings = appModel.settings.value
            val connectingSettings = settings?.get("connecting")
            
            // Seconds are turned into milliseconds: a firstTimeout of 45 gives 45000.
            phase1TimeoutMs = ((connectingSettings?.firstTimeout ?: 30) * 1000).toLong()
            phase2TimeoutMs = ((connectingSettings?.secondTimeout ?: 90) * 1000).toLong()
            
            // Each Timer owns a non-daemon background thread. Its task runs on that thread, not on
            // the UI thread.
            val timer1 = Timer("TimeoutPhase1", false)
            val task1 = TimeoutPhase1Task(this)
            timer1.schedule(task1, phase1TimeoutMs)
            phase1Task = task1
            
            val timer2 = Timer("TimeoutPhase2", false)
            val task2 = TimeoutPhase2Task(this)
            timer2.schedule(task2, phase2TimeoutMs)
            phase2Task = task2
        }
        
        // Adjust spacing for small screens
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        // The check is in raw pixels, and the 70 × 70 size is also in pixels, not dp.
        if (screenWidth < 600) {
            val view2: View? = requireView().findViewById(R.id.view2)
            view2?.layoutParams?.width = 70
            view2?.layoutParams?.height = 70
        }
        
        // Remember partner name
        partnerName = appModel.step.value?.dataPartner?.name ?: ""
        
        // Set security notice with company name
        requireView().findViewById<AppCompatTextView>(R.id.dataPartnerSuccessProgressNote).text =
            getString(R.string.arg_connecting_security_notice_text_with_company, partnerName, Belsaro.instance.config.companyName)
    }

    /**
     * When the single link item is hidden, shows a two-option sheet asking whether to stop.
     * Otherwise it finishes the whole activity.
     */
    override fun handleBackPress(): Boolean {
        if (AccountUtils.isSingleLinkItemHidden(accountModel)) {
            val actions = ArrayList<ActionSheetItem>()
            
            // Adding at actions.size appends. The 0 given to "Back to Search" is the value on
            // which bottomAction pops to the root; the 1 given to "Cancel" falls through to no
            // action.
            actions.add(actions.size, ActionSheetItem(
                    "Back to Search",
                    BackToSearchAction(this),
                    0,
                    true))
                    
            actions.add(actions.size, ActionSheetItem(
                    "Cancel",
                    CancelAction(this),
                    1,
                    false))
                    
            // The sheet takes its items and texts from actionSheetModel, so these are set before
            // it is shown.
            actionSheetModel.items = actions
            actionSheetModel.query = getString(R.string.arg_may_stop_progress)
            actionSheetModel.label = getString(R.string.arg_not_yet_connected, partnerName, Belsaro.instance.config.companyName)
            actionSheetModel.loading = false
            
            connectingActionSheet = ModalBottomSheet()
            // The tag must match the one dismissActionSheet looks up.
            connectingActionSheet?.show(parentFragmentManager, "ConnectingActionSheet")
        } else {
            requireActivity().finish()
        }
        return true
    }

    /**
     * Hides any soft keyboard still open for this window, for example one left over from a form on
     * an earlier screen.
     */
    override fun onResume() {
        super.onResume()
        view?.let {
            val imm = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the view's window token; the whole step is skipped when there is no view.
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Cancels the three animators while view can still find the circle, before super tears the
     * view down.
     */
    override fun onDestroyView() {
        val loadingCircle = view?.findViewById<LoadingCircle>(R.id.animation)
        loadingCircle?.progressAnimator?.cancel()
        loadingCircle?.bounceAnimator?.cancel()
        loadingCircle?.dotAnimator?.cancel()
        super.onDestroyView()
    }

    /**
     * At stage 1, removes every "." from the current subtitle and appends up to three dots. For
     * example, "Authenticating." with a count of 2 becomes "Authenticating..", and a count of 0 or
     * less leaves no dots. Any later stage replaces the text with the timeout subtitle instead.
     */
    private fun setDotAnimationText(dotCount: Int) {
        if (timeoutStage == 1) {
            var minDotCount = dotCount
            val tv = view?.findViewById<TextView>(R.id.connectingSubtitle)
            val baseText = tv?.text.toString().replace(".", "")
            var dots = baseText
            
            // Caps the count at 3, so the animator's value of 4 shows the same as 3.
            if (minDotCount > 3) minDotCount = 3
            if (minDotCount > 0) {
                for (i in 1..minDotCount) {
                    dots += "."
                }
            }
            
            view?.findViewById<TextView>(R.id.connectingSubtitle)?.text = dots
        } else {
            view?.findViewById<TextView>(R.id.connectingSubtitle)?.text =
                getString(R.string.arg_connecting_timeout_subtitle1, partnerName)
        }
    }

    /**
     * Phases 2 to 5 each set a fixed label. Any other phase that differs from restingPhase keeps
     * the current text and gets only the dot reset. The stored phase is then put back to
     * restingPhase and one dot is appended. At stage 2 or 3 that call swaps the label straight
     * away for the timeout subtitle.
     */
    private fun setSubtitleToPhase(phase: Int) {
        connectionPhase = phase
        if (connectionPhase != restingPhase) {
            when (connectionPhase) {
                2 -> view?.findViewById<TextView>(R.id.connectingSubtitle)?.text = "Authenticating"
                3 -> view?.findViewById<TextView>(R.id.connectingSubtitle)?.text = "Transmitting"
                4 -> view?.findViewById<TextView>(R.id.connectingSubtitle)?.text = "Confirming"
                5 -> view?.findViewById<TextView>(R.id.connectingSubtitle)?.text = "Updating"
            }
            
            // Returning to restingPhase means the next callback with the same phase rewrites the
            // label again.
            connectionPhase = restingPhase
            dotCount = 0
            setDotAnimationText(1)
        }
    }

    /**
     * Each navigate method stops the circle and the timeouts first, so no timeout error can
     * follow. After 1.1 s, it moves on from a timer thread.
     */
    private fun navigateToTwoFactor() {
        cancelTimers()
        val timer = Timer("Navigating", false)
        // The task posts back to the UI thread, because navigation must not run on the timer
        // thread.
        timer.schedule(NavigateToTwoFactorTask(this), 1100)
    }

    /**
     * Same delay and timer cancelling as navigateToTwoFactor, then a slide to the confirmation
     * screen.
     */
    private fun navigateToPds() {
        cancelTimers()
        val timer = Timer("Navigating", false)
        timer.schedule(NavigateToPdsTask(this), 1100)
    }

    /**
     * Same pattern, but the success task uses navigateReplace rather than a slide.
     */
    private fun navigateToSuccess() {
        cancelTimers()
        val timer = Timer("Navigating", false)
        timer.schedule(NavigateToSuccessTask(this), 1100)
    }

    /**
     * Acts only while this fragment is the current destination, so a late error does not navigate
     * away from a screen the user has already reached. The throwable goes into internalErrorModel
     * before navigating, so the error screen can read it.
     */
    private fun navigateToError(throwable: Throwable) {
        if (isOnConnectingScreen()) {
            dismissActionSheet()
            internalErrorModel.errorEvent.value = throwable
            NavigationHelper.navigateReplace(findNavController(), R.id.errorFragment, null)
        }
    }

    /**
     * The error id is the connection error code, else the pay-distribution error code, else
     * appModel.institutionId, else "". For example, TimeoutPhase2Task sets institutionId to
     * "connection_pending", which is used when the account has no error code. appModel.options
     * must already hold a value, because the !! throws on null.
     */
    private fun handleErrorMapping() {
        val errorMapping = appModel.options.value!!
        val errorId = appModel.pluginData.value?.connection?.errorCode
            ?: appModel.pluginData.value?.payDistribution?.errorCode
            ?: appModel.institutionId
            ?: ""
        // When the map has no entry for errorId, the generic error screen is shown.
        val errorScreen = errorMapping[errorId]
        if (errorScreen == null) {
            // Timers are stopped before leaving, so a timeout cannot trigger a second navigation.
            cancelTimers()
            navigateToError(NoSuchElementException("No error mapping for $errorId"))
            return
        }
        
        // Invalid MFA while an email code is expected
        if (errorId == "invalid_mfa" && accountModel.mfaType == "email_address") {
            // This case skips the screen mapping below and slides straight to the already-error
            // screen.
            accountModel.postValidationError(errorScreen)
            NavigationHelper.navigateSlide(findNavController(), R.id.dataPartnerAlreadyErrorFragment, null)
            return
        }
        
        // Map error screen to destination
        var usePush = true
        // "login" and "mfa" are pushed. Every other screen value slides to the already-error
        // screen.
        var destination = when (errorScreen.screen) {
            "login" -> R.id.dataPartnerLoginFragment
            "mfa" -> R.id.dataPartnerTwoFactorAuthFragment
            else -> {
                usePush = false
                R.id.dataPartnerAlreadyErrorFragment
            }
        }
        
        // Special MFA handling
        if (errorScreen.screen == "mfa") {
            val pluginData = appModel.pluginData.value
            // A pay-distribution invalid_mfa with no userAction goes to the error screen. With
            // one, the same MFA type, session and "PD Review" flow are set as in the observer's
            // USER_ACTION_REQUIRED branch.
            if (pluginData?.payDistribution?.errorCode == "invalid_mfa") {
                if (appModel.pluginData.value?.payDistribution?.userAction == null) {
                    destination = R.id.dataPartnerAlreadyErrorFragment
                    usePush = false
                } else {
                    accountModel.mfaType = appModel.pluginData.value?.payDistribution?.userAction?.data?.mfaType
                    accountModel.session = appModel.pluginData.value?.payDistribution?.userAction
                    accountModel.mfaFlow = "PD Review"
                }
            }
        }
        
        // The validation error is posted before navigating, so the destination can read it.
        accountModel.postValidationError(errorScreen)
        cancelTimers()
        
        if (usePush) {
            NavigationHelper.navigatePush(findNavController(), destination, null)
        } else {
            NavigationHelper.navigateSlide(findNavController(), destination, null)
        }
    }

    /**
     * Compares the navigation controller's current destination with this screen's id; it is false
     * when there is no current destination.
     */
    private fun isOnConnectingScreen(): Boolean {
        return findNavController().currentDestination?.id == R.id.dataPartnerConnectingFragment
    }

    /**
     * Calls requireView, so it must run while the view exists, or it throws. Cancelling a task
     * that has already run does nothing. The Timer threads themselves are left as they are.
     */
    private fun cancelTimers() {
        val loadingCircle = requireView().findViewById<LoadingCircle>(R.id.animation)
        loadingCircle.stopped = true
        phase1Task?.cancel()
        phase2Task?.cancel()
    }

    private fun dismissActionSheet() {
        // Looks the sheet up by tag through the parent manager, the same tag handleBackPress uses
        // to show it.
        val sheet = parentFragmentManager.findFragmentByTag("ConnectingActionSheet")
        if (sheet != null) {
            (sheet as BottomSheetDialogFragment).dismissAllowingStateLoss()
        }
    }

    /**
     * Shows the partner's logo, then records the lowercased partner id and sends a LOADER_OPEN
     * screen event with the account id. The step, its data partner and the partner's name and id
     * must be non-null, because the !! calls throw otherwise.
     */
    private class PartnerUpdateObserver(private val fragment: DataPartnerConnectingFragment) : Observer<LinkRequest> {
        override fun onChanged(step: LinkRequest?) {
            // Set partner logo
            step?.dataPartner?.let { partner ->
                setPartnerLogo(fragment, partner)
            }
            
            // Builds the toolbar title; the result is not used
            fragment.getString(R.string.arg_connecting_toolbar_title, step!!.dataPartner!!.name)
            
            // Track screen
            fragment.partnerNameLower = step.dataPartner!!.id!!.toLowerCase()
            Belsaro.instance.segment?.trackScreen(
                ScreenEvents.LOADER_OPEN,
                EventProperties(
                    linkItem = fragment.partnerNameLower,
                    accountId = step.accountId
                )
            )
        }
    }

    /**
     * Routes each account update. A connection ERROR goes to error mapping, AWAITING_MFA to
     * two-factor in the "Login" flow, and CONNECTED is split by pay-distribution status. Other
     * connection statuses, a missing connection, and the three in-progress pay statuses lead to
     * loadAccount after 3 s. Its answer comes back as a new accountLiveData value, so the observer
     * runs again until a final status arrives.
     */
    private class ConnectionStatusObserver(private val fragment: DataPartnerConnectingFragment) : Observer<Account> {
        override fun onChanged(event: Account?) {
            // Drops the one value replayed on subscribe unless it is in progress; see onCreateView.
            if (fragment.skipFirstUpdate) {
                fragment.skipFirstUpdate = false
                // The replayed value is dropped unless isInProgress holds for it; an in-progress
                // value goes on and keeps the polling alive.
                if (!isInProgress(event)) return
            }
            
            if (event != null) {
                when (event.connection?.status) {
                    ConnectionStatus.ERROR -> {
                        // pluginData is stored before handleErrorMapping, because that method
                        // reads its error codes.
                        fragment.appModel.pluginData.value = event
                        fragment.appModel.accountId.value = event.id
                        fragment.handleErrorMapping()
                        return
                    }
                    ConnectionStatus.AWAITING_MFA -> {
                        fragment.appModel.pluginData.value = event
                        fragment.appModel.accountId.value = event.id
                        // The two-factor screen reads the MFA type and the flow name set here.
                        fragment.accountModel.mfaType = event.mfaType
                        fragment.accountModel.mfaFlow = "Login"
                        fragment.navigateToTwoFactor()
                        return
                    }
                    ConnectionStatus.CONNECTED -> {
                        // A null pay-distribution status reaches the else branch below and goes to
                        // error mapping.
                        when (event.payDistribution?.status) {
                            AccountStatus.USER_ACTION_REQUIRED -> {
                                fragment.appModel.pluginData.value = event
                                fragment.appModel.accountId.value = event.id
                                fragment.accountModel.mfaType = event.payDistribution?.userAction?.data?.mfaType
                                fragment.accountModel.session = event.payDistribution?.userAction
                                fragment.accountModel.mfaFlow = "PD Review"
                                fragment.navigateToTwoFactor()
                            }
                            AccountStatus.AWAITING_CONFIRMATION -> {
                                fragment.appModel.pluginData.value = event
                                fragment.appModel.accountId.value = event.id
                                fragment.navigateToPds()
                            }
                            AccountStatus.UPDATING,
                            AccountStatus.SCANNING,
                            AccountStatus.AWAITING_CONNECTION -> {
                                // pluginData is not updated here, only the account id. Handler()
                                // uses the calling thread's looper, and LiveData calls observers
                                // on the main thread.
                                fragment.appModel.accountId.value = event.id
                                event.id?.let { accountId ->
                                    Handler().postDelayed({
                                        fragment.accountModel.loadAccount(accountId)
                                    }, 3000)
                                }
                            }
                            AccountStatus.ERROR -> {
                                fragment.appModel.pluginData.value = event
                                fragment.appModel.accountId.value = event.id
                                fragment.handleErrorMapping()
                            }
                            // Any of these three pay-distribution statuses counts as success.
                            AccountStatus.SUCCESS,
                            AccountStatus.UPDATE_SCHEDULED,
                            AccountStatus.IDLE -> {
                                fragment.appModel.pluginData.value = event
                                fragment.appModel.accountId.value = event.id
                                fragment.navigateToSuccess()
                            }
                            else -> {
                                fragment.appModel.pluginData.value = event
                                fragment.appModel.accountId.value = event.id
                                fragment.handleErrorMapping()
                            }
                        }
                        // Returning keeps CONNECTED accounts away from the fallback poll below.
                        return
                    }
                    else -> {}
                }
            }
            
            // No final status yet: poll the account again
            fragment.appModel.accountId.value = event?.id
            // For a null event or an event without an id, the account id is set to null and no
            // further request is scheduled.
            event?.id?.let { accountId ->
                Handler().postDelayed({
                    fragment.accountModel.loadAccount(accountId)
                }, 3000)
            }
        }
    }

    /**
     * Only content equal to true leads to the token-expired screen. Null or false content does
     * nothing.
     */
    private class TokenExpireObserver(private val fragment: DataPartnerConnectingFragment) : Observer<Event<Boolean>> {
        override fun onChanged(event: Event<Boolean>) {
            val showError = event.getContentIfNotHandled()
            if (showError == true) {
                fragment.cancelTimers()
                val timer = Timer("Navigating", false)
                timer.schedule(TokenExpireTask(fragment), 1100)
            }
        }
    }

    /**
     * The destination is checked before the throwable is taken. navigateToError checks the
     * destination again when the delayed task runs 1.1 s later.
     */
    private class ErrorObserver(private val fragment: DataPartnerConnectingFragment) : Observer<Event<Throwable>> {
        override fun onChanged(event: Event<Throwable>) {
            if (fragment.isOnConnectingScreen()) {
                val throwable = event.getContentIfNotHandled()
                if (throwable != null) {
                    fragment.cancelTimers()
                    val timer = Timer("Navigating", false)
                    timer.schedule(ErrorNavigationTask(fragment, throwable), 1100)
                }
            }
        }
    }

    /**
     * Sends the toolbar back tap through the activity's back handling, the same path as the system
     * back press.
     */
    private class BackClickListener(private val fragment: DataPartnerConnectingFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            fragment.requireActivity().onBackPressed()
        }
    }

    /**
     * Sets the analytics environment, then finishes the activity if the fragment is still
     * attached.
     */
    private class CloseClickListener(private val fragment: DataPartnerConnectingFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            Belsaro.instance.segment?.environment = "x"
            fragment.activity?.finish()
        }
    }

    /**
     * Implements the function type so LoadingCircle can call into this fragment's private subtitle
     * method.
     */
    private class SubtitlePhaseCallback(private val fragment: DataPartnerConnectingFragment) : (Int) -> Unit {
        override fun invoke(newValue: Int) {
            fragment.setSubtitleToPhase(newValue)
        }
    }

    /**
     * Same as SubtitlePhaseCallback, but for the dot count.
     */
    private class DotSetCallback(private val fragment: DataPartnerConnectingFragment) : (Int) -> Unit {
        override fun invoke(newValue: Int) {
            fragment.setDotAnimationText(newValue)
        }
    }

    /**
     * Runs on the timer thread and only moves the stage. The next dot tick then shows the timeout
     * subtitle.
     */
    private class TimeoutPhase1Task(private val fragment: DataPartnerConnectingFragment) : TimerTask() {
        override fun run() {
            fragment.timeoutStage = 2
        }
    }

    /**
     * After the stage change, stops all three animators on the UI thread. It then forces the
     * "connection_pending" id into error mapping. If the fragment is detached by then, only the
     * stage changes.
     */
    private class TimeoutPhase2Task(private val fragment: DataPartnerConnectingFragment) : TimerTask() {
        override fun run() {
            fragment.timeoutStage = 3
            fragment.activity?.runOnUiThread {
                val loadingCircle = fragment.view?.findViewById<LoadingCircle>(R.id.animation)
                loadingCircle?.progressAnimator?.cancel()
                loadingCircle?.bounceAnimator?.cancel()
                loadingCircle?.dotAnimator?.cancel()
                
                fragment.appModel.institutionId = "connection_pending"
                fragment.handleErrorMapping()
            }
        }
    }

    /**
     * Both actions pass the sheet's int straight to bottomAction.
     */
    private class BackToSearchAction(private val fragment: DataPartnerConnectingFragment) : (Int) -> Unit {
        override fun invoke(input: Int) {
            bottomAction(fragment, input)
        }
    }

    private class CancelAction(private val fragment: DataPartnerConnectingFragment) : (Int) -> Unit {
        override fun invoke(input: Int) {
            bottomAction(fragment, input)
        }
    }

    /**
     * The sheet is closed first, because it may still be open from a back press when the timer
     * fires.
     */
    private class NavigateToTwoFactorTask(private val fragment: DataPartnerConnectingFragment) : TimerTask() {
        override fun run() {
            fragment.activity?.runOnUiThread {
                fragment.dismissActionSheet()
                NavigationHelper.navigateSlide(fragment.findNavController(), R.id.dataPartnerTwoFactorAuthFragment, null)
            }
        }
    }

    /**
     * Same as NavigateToTwoFactorTask, with the confirmation screen as the target.
     */
    private class NavigateToPdsTask(private val fragment: DataPartnerConnectingFragment) : TimerTask() {
        override fun run() {
            fragment.activity?.runOnUiThread {
                fragment.dismissActionSheet()
                NavigationHelper.navigateSlide(fragment.findNavController(), R.id.dataPartnerPDSFragment, null)
            }
        }
    }

    /**
     * Success replaces the current screen instead of sliding, like the error and token-expired
     * paths.
     */
    private class NavigateToSuccessTask(private val fragment: DataPartnerConnectingFragment) : TimerTask() {
        override fun run() {
            fragment.activity?.runOnUiThread {
                fragment.dismissActionSheet()
                NavigationHelper.navigateReplace(fragment.findNavController(), R.id.dataPartnerSuccessFragment, null)
            }
        }
    }

    /**
     * Moves to the UI thread; nothing runs if the fragment is detached.
     */
    private class TokenExpireTask(private val fragment: DataPartnerConnectingFragment) : TimerTask() {
        override fun run() {
            fragment.activity?.runOnUiThread(TokenExpireNavigation(fragment))
        }
    }

    /**
     * Carries the throwable from ErrorObserver to navigateToError on the UI thread.
     */
    private class ErrorNavigationTask(
        private val fragment: DataPartnerConnectingFragment,
        private val throwable: Throwable
    ) : TimerTask() {
        override fun run() {
            fragment.activity?.runOnUiThread {
                fragment.navigateToError(throwable)
            }
        }
    }

    /**
     * Closes any open sheet, then replaces this screen with the token-expired screen.
     */
    private class TokenExpireNavigation(private val fragment: DataPartnerConnectingFragment) : Runnable {
        override fun run() {
            fragment.dismissActionSheet()
            NavigationHelper.navigateReplace(fragment.findNavController(), R.id.tokenExpireFragment, null)
        }
    }

    companion object {
        /** Whether the account is still on its way to a final status, which this screen polls for. */
        private fun isInProgress(account: Account?) = when (account?.connection?.status) {
            // ERROR and AWAITING_MFA are final here, as is a missing status. CONNECTED counts as
            // in progress only for the three pay statuses that the observer polls on, so a
            // replayed CONNECTED with SUCCESS is dropped. Any other status counts as in progress.
            null, ConnectionStatus.ERROR, ConnectionStatus.AWAITING_MFA -> false
            ConnectionStatus.CONNECTED -> account.payDistribution?.status in
                listOf(AccountStatus.UPDATING, AccountStatus.SCANNING, AccountStatus.AWAITING_CONNECTION)
            else -> true
        }

        /**
         * Only 0 acts. The cast assumes the host activity is a BelsaroMainActivity and throws a
         * ClassCastException otherwise.
         */
        private fun bottomAction(fragment: DataPartnerConnectingFragment, input: Int) {
            when (input) {
                0 -> (fragment.requireActivity() as BelsaroMainActivity).popToRoot()
                else -> {}
            }
        }

        /**
         * Calls requireView, so it throws if the view is gone. Both callbacks passed to the helper
         * are empty.
         */
        private fun setPartnerLogo(fragment: DataPartnerConnectingFragment, item: ItemSearchResponse.Item) {
            val logoView = fragment.requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView)
            PartnerLogoHelper.setPartnerLogo(
                logoView,
                item,
                {},
                {}
            )
        }
    }
}
