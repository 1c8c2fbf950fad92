/*
 * Shows the expired-token screen and turns three one-shot events on an activity-scoped
 * TokenViewModel into actions. On first display it posts a refresh event, which
 * TokenExpiredObserver passes to the host's onTokenExpired listener together with an
 * UpdateTokenAction built on the same view model. An event on updateResult pops this screen off
 * the navigation stack. An event on checkResult, which the close button posts, finishes the
 * activity. Opening the screen also logs analytics events.
 */
package com.belsaro.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.analytics.EventProperties
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.BiTracker
import com.belsaro.helpers.Event
import com.belsaro.helpers.TrackEvents
import com.belsaro.viewmodel.TokenViewModel

class TokenExpireFragment : Fragment(), BackPressHandler {

    companion object {}

    private lateinit var viewModel: TokenViewModel

    /**
     * Set on the first post so a new view for this same fragment instance, which may arrive with a
     * null savedInstanceState, does not post the refresh event again.
     */
    private var tokenExpiredPosted = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.arg_fragment_token_expire, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity, so the host and other fragments of that activity share these
        // LiveData objects with this screen.
        viewModel = ViewModelProvider(requireActivity()).get(TokenViewModel::class.java)

        // The value is set before any observer is attached. LiveData hands the latest value to an
        // observer once it becomes active, so TokenExpiredObserver still receives it.
        if (savedInstanceState == null && !tokenExpiredPosted) {
            tokenExpiredPosted = true
            viewModel.refreshResult.value = Event(true)
        }

        viewModel.refreshResult.observe(viewLifecycleOwner, TokenExpiredObserver(this))
        viewModel.updateResult.observe(viewLifecycleOwner, BackPressObserver(this))
        viewModel.checkResult.observe(viewLifecycleOwner, SessionEndObserver(this))
        // The close button only posts to checkResult, and SessionEndObserver performs the actual
        // finish.
        requireView().findViewById<ConstraintLayout>(R.id.successToolbarCloseHolder).setOnClickListener {
            viewModel.checkResult.value = Event(true)
        }

        Belsaro.instance.segment?.trackEvent(
            event = TrackEvents.USER_TOKEN_EXPIRED,
            properties = EventProperties(userId = Api.instance.userId)
        )

        // This BI event is only sent when publicBi is non-null.
        Belsaro.instance.publicBi?.let {
            BiTracker.track(
                name = "error - opened",
                props = mapOf("errorType" to "expired_user_token")
            )
        }
    }

    /**
     * Back press ends the whole activity instead of popping this screen, and returning true marks
     * the press as handled.
     */
    override fun handleBackPress(): Boolean {
        requireActivity().finish()
        return true
    }

    private class SessionEndObserver(private val fragment: TokenExpireFragment) :
        Observer<Event<Boolean>> {
        override fun onChanged(t: Event<Boolean>) {
            if (t.getContentIfNotHandled() == true) {
                Belsaro.instance.segment?.environment = "x"
                fragment.activity?.finish()
            }
        }
    }

    private class BackPressObserver(private val fragment: TokenExpireFragment) :
        Observer<Event<Boolean>> {
        override fun onChanged(t: Event<Boolean>) {
            if (t.getContentIfNotHandled() == true) {
                fragment.findNavController().popBackStack()
            }
        }
    }

    private class TokenExpiredObserver(private val fragment: TokenExpireFragment) :
        Observer<Event<Boolean>> {
        override fun onChanged(t: Event<Boolean>) {
            val result = t.getContentIfNotHandled()
            if (result == true) {
                // Reads the fragment's view model, which is initialised in onViewCreated before
                // any observer is registered.
                val action = TokenViewModel.UpdateTokenAction(fragment.viewModel)
                Belsaro.instance.config.onBelsaroResultListener.onTokenExpired(action)
            }
        }
    }
}
