/*
 * Builds the error screen from the error stored in the shared InternalErrorModel, choosing title,
 * description, button label and button action by the error's type. A NotFoundError counts as an
 * initialisation error. That case, along with AuthFailures, InvalidLinkError and
 * InvalidLinkItemsException, gets an OK button that finishes the activity; any other error gets a
 * retry button. Retry and close go through the activity-scoped StatusViewModel. Retry posts to
 * loadStatus, which BackPressObserver turns into a back press, and close posts to saveStatus,
 * which FinishObserver turns into finishing the activity. The fragment also writes statusMessage
 * for ErrorDetailsFragment and reports the screen to segment and BiTracker.
 */
package com.belsaro.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.analytics.EventProperties
import com.belsaro.auth.ApiHttpException
import com.belsaro.helpers.AuthFailures
import com.belsaro.helpers.BiTracker
import com.belsaro.helpers.Event
import com.belsaro.helpers.InvalidLinkError
import com.belsaro.helpers.InvalidLinkItemsException
import com.belsaro.helpers.NavigationHelper
import com.belsaro.helpers.NotFoundError
import com.belsaro.helpers.PartnerLogoHelper
import com.belsaro.helpers.ScreenEvents
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.InternalErrorModel
import com.belsaro.viewmodel.StatusViewModel

class ErrorFragment : Fragment() {

    /**
     * Kept non-private so RetryClickListener can post to loadStatus; the activity scope shares it
     * with whichever screens use the same StatusViewModel.
     */
    lateinit var viewModel: StatusViewModel
    private lateinit var appModel: AppModel
    private lateinit var internalErrorModel: InternalErrorModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.arg_fragment_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appModel = ViewModelProvider(requireActivity()).get(AppModel::class.java)
        internalErrorModel = ViewModelProvider(requireActivity()).get(InternalErrorModel::class.java)
        viewModel = ViewModelProvider(requireActivity()).get(StatusViewModel::class.java)
        // LiveData hands its latest value to a new observer, so an Event already stored in
        // loadStatus reaches BackPressObserver as soon as the view is created.
        viewModel.loadStatus.observe(viewLifecycleOwner, BackPressObserver(this))

        requireView().findViewById<View>(R.id.btnTryAgain).findViewById<AppCompatTextView>(R.id.label).setTextColor(appModel.colorThemes.whiteColor)
        requireView().findViewById<View>(R.id.btnTryAgain).setBackgroundResource(R.drawable.arg_rounded_corners_bg)
        // setBackgroundResource first supplies the rounded drawable, and SRC_ATOP then tints it
        // with the theme accent colour while keeping its shape.
        requireView().findViewById<View>(R.id.btnTryAgain).background.setColorFilter(
            appModel.colorThemes.accentColor,
            PorterDuff.Mode.SRC_ATOP
        )
        viewModel.saveStatus.observe(
            viewLifecycleOwner,
            FinishObserver(this)
        )

        requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Close does not finish here; it posts Event(true) to saveStatus, and
                    // FinishObserver does the finishing.
                    viewModel.saveStatus.value = Event(true)
                }
            }
        )

        // The error is read once here, so a later change to errorEvent does not update this
        // screen.
        val errorEvent = internalErrorModel.errorEvent.value
        // For a NotFoundError the screen uses the init-error texts, hides the separator and the
        // details link, and skips the partner logo.
        val isInitError = errorEvent is NotFoundError

        requireView().findViewById<TextView>(R.id.titleTextView).text =
            if (isInitError) resources.getString(R.string.arg_init_error_title) else resources.getString(
                R.string.arg_connection_error
            )

        requireView().findViewById<TextView>(R.id.description).text =
            if (isInitError) resources.getString(R.string.arg_plugin_error_message) else resources.getString(R.string.arg_connection_problems)

        if (isInitError) {
            requireView().findViewById<View>(R.id.separator).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.btn_error_details).visibility = View.GONE
        } else {
            PartnerLogoHelper.loadImageInto(
                appModel.loadLogoUrl(),
                requireView().findViewById<AppCompatImageView>(R.id.toolbarLogoHolder),
                null,
                null
            )
            requireView().findViewById<View>(R.id.separator).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.btn_error_details).visibility = View.VISIBLE
        }

        // For example, an AuthFailures error gets the arg_ok label, while an ApiHttpException
        // matches none of the four checks and gets arg_try_again.
        requireView().findViewById<View>(R.id.btnTryAgain).findViewById<AppCompatTextView>(R.id.label).text =
            if (isInitError || errorEvent is AuthFailures || errorEvent is InvalidLinkError || errorEvent is InvalidLinkItemsException) getString(
                R.string.arg_ok
            ) else getString(R.string.arg_try_again)

        // This uses the same condition as the label above, so the label and the action always
        // agree.
        if (isInitError || errorEvent is AuthFailures || errorEvent is InvalidLinkError || errorEvent is InvalidLinkItemsException) {
            requireView().findViewById<View>(R.id.btnTryAgain).setOnClickListener(FinishClickListener(this))
        } else {
            requireView().findViewById<View>(R.id.btnTryAgain).setOnClickListener(RetryClickListener(this))
        }

        // ErrorDetailsFragment reads statusMessage, which is set later in this method; a tap can
        // only arrive after onViewCreated returns, so the message is already in place.
        requireView().findViewById<TextView>(R.id.btn_error_details).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    NavigationHelper.navigatePush(
                        findNavController(),
                        R.id.errorDetailsFragment,
                        null
                    )
                }
            }
        )

        // The text set here is what ErrorDetailsFragment shows and copies. For example, an
        // ApiHttpException with code 500 and body "oops" gives the buildDebugInfo lines, then
        // "(500), " and "oops" on the last line. If buildDebugInfo returns an empty string, the
        // message starts with a newline. A NotFoundError matches none of the typed cases and gets
        // the unhandled-error text.
        internalErrorModel.statusMessage.value = when (errorEvent) {
            is AuthFailures -> {
                "Reason: invalid userToken"
            }

            is InvalidLinkError -> {
                "Reason: invalid PD config"
            }

            is InvalidLinkItemsException -> {
                "Reason: invalid custom linkItems"
            }

            is ApiHttpException -> {
                "${buildDebugInfo()}\n(${errorEvent.code}), \n${errorEvent.body}"
            }

            else -> {
                "Reason: unhandled error type\n${buildDebugInfo()}"
            }
        }

        // The checks run in order, so an error matching several types gets the first label; a null
        // errorEvent falls through to "generic".
        val errorType = if (isInitError) {
            "invalid_plugin_key"
        } else if (errorEvent is AuthFailures) {
            "invalid_user_token"
        } else if (errorEvent is InvalidLinkError) {
            "invalid_pd_config"
        } else if (errorEvent is InvalidLinkItemsException) {
            "invalid_link_items"
        } else {
            "generic"
        }
        // Only an ApiHttpException contributes a message; every other error sends null.
        val errorMessage = (errorEvent as? ApiHttpException)?.body

        Belsaro.instance.segment?.trackScreen(ScreenEvents.ERROR_OPENED, EventProperties(
            errorType = errorType,
            errorMessage = errorMessage
        ))

        // BiTracker reports only when a publicBi instance exists.
        if (Belsaro.instance.publicBi != null) {
            BiTracker.track("error - opened", null, null, mapOf("errorType" to errorType))
        }
    }

    override fun onResume() {
        super.onResume()

        view?.let { v ->
            val imm: InputMethodManager =
                v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Each time the fragment resumes, the soft keyboard is hidden through the view's
            // window token; with no view, nothing happens.
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    /**
     * Builds one line for the user ID and one for the account ID, skipping any that are null,
     * joined with newlines. For example, userId "u1" and a null accountId give "User ID: u1", and
     * with both null the result is an empty string.
     */
    private fun buildDebugInfo(): String {
        val extraInfo = ArrayList<String>()

        val userId = Api.instance.userId
        if (userId != null) {
            extraInfo.add("User ID: $userId")
        }

        // A null account id is simply left out.
        val accountId = appModel.accountId.value
        if (accountId != null) {
            extraInfo.add("Account ID: $accountId")
        }

        return extraInfo.joinToString("\n")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

    }

    /**
     * The value is cast to Event without a check, so any other value throws ClassCastException;
     * null or false content does nothing, and true triggers the activity's back handling.
     */
    private class BackPressObserver<T>(private val fragment: ErrorFragment) : Observer<T> {
        override fun onChanged(value: T) {
            val content = (value as Event<*>).getContentIfNotHandled()
            val booleanValue = content as Boolean?

            if (booleanValue == true) {
                fragment.requireActivity().onBackPressed()
            }
        }
    }

    /**
     * Finishes the activity only while the fragment is attached to one; otherwise the tap does
     * nothing.
     */
    private class FinishClickListener(private val fragment: ErrorFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            val activityOrNull = fragment.activity

            if (activityOrNull != null) {
                (activityOrNull).finish()
            }
        }
    }

    /**
     * Decodes the Event the same way as BackPressObserver; on true, it sets the segment
     * environment to "x" when segment exists and finishes the activity if attached.
     */
    private class FinishObserver<T>(val fragment: ErrorFragment) : Observer<T> {
        override fun onChanged(value: T) {
            val content = (value as Event<*>).getContentIfNotHandled()
            val booleanValue = content as Boolean?

            if (booleanValue == true) {
                Belsaro.instance.segment?.environment = "x"

                val activityOrNull = fragment.activity

                if (activityOrNull != null) {
                    (activityOrNull).finish()
                }
            }
        }
    }

    private class RetryClickListener(private val fragment: ErrorFragment) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            // setValue runs on the main thread here, since click handlers run there;
            // BackPressObserver then receives the event and presses back, leaving this screen.
            fragment.viewModel.loadStatus.value = Event(true)
        }
    }
}
