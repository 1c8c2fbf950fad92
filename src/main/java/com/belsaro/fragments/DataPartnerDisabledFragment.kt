/*
 * Shows the screen for a data partner that cannot be linked, filling its title, message and logo
 * from the current step held in an activity-wide LinkViewModel.
 * AccountUtils.isSingleLinkItemHidden decides which exit is offered: a back-to-search button that
 * returns to the list, or a done button that finishes the activity. Back presses follow the same
 * rule. Every view lookup goes through getCachedView, which memoizes findViewById results per id
 * until onDestroyView clears them. onViewCreated must run first, because it assigns the lateinit
 * view models that binding and back handling read.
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
import androidx.annotation.IdRes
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
import com.belsaro.api.model.ItemSearchResponse
import com.belsaro.helpers.AccountUtils
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.ColorThemes
import com.belsaro.helpers.NavigationHelper
import com.belsaro.helpers.PartnerLogoHelper
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.LinkViewModel

/**
 * This fragment is shown if the selected partner cannot currently be linked.
 * It gives the user an option to go back or relinquish control to the client.
 *
 */
class DataPartnerDisabledFragment : Fragment(), BackPressHandler {

    /**
     * Both view models are scoped to the activity, so this fragment reads the same step and
     * account state as the other fragments in that activity.
     */
    private lateinit var appModel: LinkViewModel
    private lateinit var accountModel: AccountViewModel

    private lateinit var themeColors: ColorThemes

    /**
     * Replaced on every step emission; when null, bindPartnerDetails falls back to the string
     * resources for the title and message.
     */
    private var partner: ItemSearchResponse.Item? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.arg_fragment_data_partner_disabled, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Lifts the view to Z 1, so it draws above sibling views of lower elevation in the same
        // container.
        ViewCompat.setTranslationZ(view, 1f)

        appModel = ViewModelProvider(requireActivity())[LinkViewModel::class.java]
        accountModel = ViewModelProvider(requireActivity())[AccountViewModel::class.java]

        themeColors = appModel.colorThemes

        // Each emission rebinds the texts and buttons, but the logo is reloaded only when the step
        // carries a partner.
        appModel.step.observe(viewLifecycleOwner, Observer { step ->
            step?.dataPartner?.let { partner ->
                //Update logo
                loadPartnerLogo(partner)
            }

            partner = step.dataPartner
            bindPartnerDetails()
        })

        // A null result from getContentIfNotHandled counts as false, so navigation to the
        // token-expire screen happens only on a true value.
        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, Observer { event ->
            val shouldShow = event.getContentIfNotHandled() ?: false
            if (shouldShow) {
                NavigationHelper.navigateReplace(findNavController(), R.id.tokenExpireFragment, null)
            }
        })

        (getCachedView(R.id.toolbarBackHolder) as ConstraintLayout).setOnClickListener { openMainActivity() }
        // The footer back button and the toolbar back holder share one handler, which pops back to
        // the list.
        getCachedView(R.id.disabledBackToButton)!!.setOnClickListener { openMainActivity() }
        (getCachedView(R.id.toolbarCloseHolder) as ConstraintLayout).setOnClickListener {
            // Tags the segment environment with a value that differs from the footer button's
            // before finishing, so the two exit paths can be told apart.
            Belsaro.instance.segment?.environment = "x"
            activity?.finish()
        }
        getCachedView(R.id.disabledDoneButton)!!.setOnClickListener {
            Belsaro.instance.segment?.environment = "footer_button"
            activity?.finish()
        }

    }

    /**
     * Always returns true, so the host treats every back press as consumed. The branch matches the
     * button choice in bindPartnerDetails.
     */
    override fun handleBackPress(): Boolean {
        if (AccountUtils.isSingleLinkItemHidden(accountModel)) {
            openMainActivity()
        } else {
            requireActivity().finish()
        }
        return true
    }

    /**
     * Open the home fragment inside Main Activity
     */
    private fun openMainActivity() {
        // Assumes the host is BelsaroMainActivity; any other host throws a ClassCastException here.
        val activity = requireActivity() as BelsaroMainActivity
        activity.popToListFragment()
    }

    /**
     * Both callbacks hide the progress bar, so the spinner goes away whether the logo load
     * succeeds or fails. The nullable cast skips layouts without a bar.
     */
    private fun loadPartnerLogo(partner: ItemSearchResponse.Item) {
        val imageView = getCachedView(R.id.partnerLogoImageView) as AppCompatImageView

        PartnerLogoHelper.setPartnerLogo(imageView, partner, {
            (getCachedView(R.id.partnerLogoProgressBar) as ProgressBar?)?.visibility = View.GONE
        }, {
            (getCachedView(R.id.partnerLogoProgressBar) as ProgressBar?)?.visibility = View.GONE
        })
    }

    /**
     * The title falls back to arg_disabled_title. The message falls back to arg_disabled_text
     * formatted with partner?.name, so a null partner still yields text.
     */
    private fun bindPartnerDetails() {
        (getCachedView(R.id.disabledPartnerTitleText) as TextView).text = partner?.disabledTitle ?: getString(
            R.string.arg_disabled_title)
        (getCachedView(R.id.disabledPartnerText) as TextView).text = partner?.disabledMessage ?: getString(
            R.string.arg_disabled_text, partner?.name)

        // The two branches are mutually exclusive: exactly one of the back button and the done
        // button stays visible.
        if (AccountUtils.isSingleLinkItemHidden(accountModel)) {
            getCachedView(R.id.disabledBackToButton)!!.visibility = View.VISIBLE
            (getCachedView(R.id.toolbarBackHolder) as ConstraintLayout).visibility = View.VISIBLE
            getCachedView(R.id.disabledDoneButton)!!.visibility = View.GONE

            //Back to search
            (getCachedView(R.id.disabledBackToButton)!!.findViewById<AppCompatTextView>(R.id.label)).setTextColor(appModel.colorThemes.darkTextColor)
            // The rounded background is set first, then tinted with SRC_ATOP, which keeps the
            // drawable's shape but paints it in the theme color.
            getCachedView(R.id.disabledBackToButton)!!.setBackgroundResource(R.drawable.arg_rounded_corners_bg)
            (getCachedView(R.id.disabledBackToButton)!!.background).setColorFilter(appModel.colorThemes.shadowGrayColor, PorterDuff.Mode.SRC_ATOP)
            (getCachedView(R.id.disabledBackToButton)!!.findViewById<AppCompatTextView>(R.id.label)).text = (Belsaro.instance.config.backToSearchButtonTitle ?: getString(
                R.string.arg_success_add_another_account))
        } else {
            getCachedView(R.id.disabledBackToButton)!!.visibility = View.GONE
            (getCachedView(R.id.toolbarBackHolder) as ConstraintLayout).visibility = View.GONE
            getCachedView(R.id.disabledDoneButton)!!.visibility = View.VISIBLE

            //Done
            (getCachedView(R.id.disabledDoneButton)!!.findViewById<AppCompatTextView>(R.id.label)).text = (Belsaro.instance.config.exitButtonTitle ?: getString(
                R.string.arg_done))
            (getCachedView(R.id.disabledDoneButton)!!.findViewById<AppCompatTextView>(R.id.label)).setTextColor(appModel.colorThemes.whiteColor)
            // Same pattern as the back button, but tinted with the accent color and given white
            // label text.
            getCachedView(R.id.disabledDoneButton)!!.setBackgroundResource(R.drawable.arg_rounded_corners_bg)
            (getCachedView(R.id.disabledDoneButton)!!.background).setColorFilter(appModel.colorThemes.accentColor, PorterDuff.Mode.SRC_ATOP)
        }
    }

    override fun onResume() {
        super.onResume()
        view?.let { view ->
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides any soft keyboard left open by an earlier screen each time this fragment
            // resumes.
            imm.hideSoftInputFromWindow(view.windowToken, 0)

        }
    }

    /**
     * Stays null until the first lookup creates it.
     */
    private var viewCache: HashMap<Int, View>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so clearing the cache stops later lookups from
        // returning views of a destroyed hierarchy.
        viewCache?.clear()
    }

    /**
     * For example, a first call with R.id.label runs findViewById and stores the hit; a second
     * call returns the stored view without searching.
     */
    fun getCachedView(@IdRes ref: Int): View? {
        if (viewCache == null) viewCache = hashMapOf()
        var cachedView = viewCache?.get(ref)
        // Misses are not stored, so a later call retries findViewById once the view exists.
        if (cachedView == null) {
            cachedView = view?.findViewById(ref)
            cachedView?.let { viewCache?.put(ref, it) }
        }
        return cachedView
    }
}
