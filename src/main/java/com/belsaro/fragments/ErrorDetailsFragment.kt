/*
 * Shows the error status message held in the activity-scoped InternalErrorModel and lets the user
 * copy it to the clipboard, go back, or close the host activity. The text is whatever another
 * screen wrote into statusMessage before navigating here. A copy disables the copy button, shows
 * the "copied" badge and tints the icon black. A two-second Timer task then posts back to the UI
 * thread and restores the button, the badge and the grey tint. The copy and reset steps look views
 * up through requireView, so they act only while the fragment's view exists.
 */
package com.belsaro.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.helpers.BackPressHandler
import com.belsaro.viewmodel.InternalErrorModel
import java.util.Timer
import java.util.TimerTask

/**
 * As a BackPressHandler, the fragment pops its own navigation entry and reports every back press
 * as consumed.
 */
class ErrorDetailsFragment : Fragment(), BackPressHandler {

    private lateinit var internalErrorModel: InternalErrorModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.arg_fragment_error_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The model is scoped to the activity rather than the fragment, so this is the same
        // instance whose statusMessage the previous screen filled in.
        internalErrorModel = ViewModelProvider(requireActivity()).get(InternalErrorModel::class.java)

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder)
            .setOnClickListener(BackClickListener(this))

        requireView().findViewById<ConstraintLayout>(R.id.toolbarCloseHolder)
            .setOnClickListener(CloseClickListener(this))

        val errorDetailsContainer = requireView().findViewById<TextView>(R.id.error_details_container)
        // A null statusMessage is shown as empty text.
        errorDetailsContainer.text = internalErrorModel.statusMessage.value ?: ""

        // The badge starts fully transparent; copyDebugInfo raises alpha to 1 and
        // ClipboardResetTask drops it back to 0.
        requireView().findViewById<TextView>(R.id.copied_to_clipboard_badge).alpha = 0.0f

        requireView().findViewById<ImageView>(R.id.btn_copy_to_clipboard).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    copyDebugInfo(this@ErrorDetailsFragment)
                }
            }
        )
    }

    /**
     * Returns true in every case, after popping one destination off the navigation back stack.
     */
    override fun handleBackPress(): Boolean {
        findNavController().popBackStack()
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Acts on the fragment passed in; requireContext and requireView throw when the fragment
         * is detached or has no view, so it must be called while the view exists, as the copy
         * button's click handler does.
         */
        fun copyDebugInfo(fragment: ErrorDetailsFragment) {
            // copy to clipboard "debug data"
            ContextCompat.getSystemService(fragment.requireContext(), ClipboardManager::class.java)?.apply {
                // This block runs only when the clipboard service is found; without it nothing is
                // copied, but the steps below still switch the UI to the copied state.
                setPrimaryClip(
                    ClipData.newPlainText(
                        "belsaro_sdk_debug_info",
                        fragment.internalErrorModel.statusMessage.value ?: ""
                    )
                )
            }

            // make button disabled
            fragment.requireView().findViewById<ImageView>(R.id.btn_copy_to_clipboard).isEnabled = false
            // make the "copied" badge visible
            fragment.requireView().findViewById<TextView>(R.id.copied_to_clipboard_badge).alpha = 1.0f
            // make copy icon "dark"
            fragment.requireView().findViewById<ImageView>(R.id.btn_copy_to_clipboard).apply {
                // Tints the icon's current drawable black; ClipboardResetTask later applies the
                // grey tint to the same view to undo this.
                DrawableCompat.setTint(drawable,
                    ContextCompat.getColor(fragment.requireContext(), R.color.arg_colorBlack)
                )
            }

            // run timer to switch back to initial state after 2s
            Timer("FadeInOut", false).schedule(ClipboardResetTask(fragment), 2000)
        }
    }

    /**
     * run executes on the Timer's own thread, so it posts the view changes to the UI thread
     * through the activity; if the fragment is no longer attached to an activity, nothing is
     * reset.
     */
    private class ClipboardResetTask(private val fragment: ErrorDetailsFragment) : TimerTask() {
        override fun run() {
            val activityOrNull = fragment.activity

            if (activityOrNull != null) {
                (activityOrNull).runOnUiThread(object : Runnable {
                    override fun run() {
                        // The view may have been destroyed between the schedule and this run, for
                        // example after navigating away within the two seconds; nothing is reset then.
                        if (fragment.view == null) return
                        // While the button is disabled, taps on it are ignored, so a second reset
                        // timer cannot be scheduled until this one restores it.
                        fragment.requireView().findViewById<ImageView>(R.id.btn_copy_to_clipboard).isEnabled = true
                        // make the "copied" badge hidden
                        fragment.requireView().findViewById<TextView>(R.id.copied_to_clipboard_badge).alpha = 0.0f
                        // restore the grey copy icon
                        fragment.requireView().findViewById<ImageView>(R.id.btn_copy_to_clipboard).apply {
                            DrawableCompat.setTint(drawable,
                                ContextCompat.getColor(
                                    fragment.requireContext(),
                                    R.color.arg_colorGrey30
                                )
                            )
                        }
                    }
                })
            }
        }
    }

    private class BackClickListener(private val fragment: ErrorDetailsFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The toolbar back tap goes through the activity's back handling rather than popping
            // the navigation stack directly.
            fragment.requireActivity().onBackPressed()
        }
    }

    private class CloseClickListener(private val fragment: ErrorDetailsFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            // When a segment instance exists, its environment is set to "x" before the activity
            // finishes, the same assignment FinishObserver in ErrorFragment makes.
            Belsaro.instance.segment?.environment = "x"
            fragment.activity?.finish()
        }
    }
}
