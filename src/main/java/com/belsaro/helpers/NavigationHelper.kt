/*
 * Turns a tapped data-partner item into a Navigation component call. It builds the argument
 * bundle, picks the destination fragment from the partner's flags and statuses, and picks one of
 * three transition styles, in that order, inside navigateToPartnerScreen. The public navigate
 * functions wrap NavController.navigate with the animation presets, so other callers can use them
 * directly.
 */
package com.belsaro.helpers

import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController

import com.belsaro.R
import com.belsaro.adapters.DataPartnersAdapter
import com.belsaro.api.model.AccountStatus
import com.belsaro.api.model.ConnectionStatus

object NavigationHelper {

    /**
     * Standard animations for Fragment transitions.
     */
    private fun buildPushOptions(): NavOptions {
        // Push preset: the new screen slides in from the right while the current one stays still;
        // on back, the top screen slides out to the right again.
        return NavOptions.Builder()
            .setEnterAnim(R.anim.arg_slide_in_right)
            .setExitAnim(R.anim.arg_stay)
            .setPopEnterAnim(R.anim.arg_stay)
            .setPopExitAnim(R.anim.arg_slide_out_right)
            .build()
    }

    private fun buildSlideOptions(): NavOptions {
        // Slide preset: both screens move together, to the left going forward and to the right
        // going back.
        return NavOptions.Builder()
            .setEnterAnim(R.anim.arg_slide_in_right)
            .setExitAnim(R.anim.arg_slide_out_left)
            .setPopEnterAnim(R.anim.arg_slide_in_left)
            .setPopExitAnim(R.anim.arg_slide_out_right)
            .build()
    }

    fun navigatePush(navController: NavController, destinationResId: Int, args: Bundle?) {
        navController.navigate(destinationResId, args, buildPushOptions())
    }

    fun navigateSlide(navController: NavController, destinationResId: Int, args: Bundle?) {
        navController.navigate(destinationResId, args, buildSlideOptions())
    }

    fun navigateBackOptions(navController: NavController, destinationResId: Int) {
        // Passes no arguments; the destination enters from the left and the current screen leaves
        // to the right.
        navController.navigate(destinationResId, null, NavOptions.Builder()
            .setEnterAnim(R.anim.arg_slide_in_left)
            .setExitAnim(R.anim.arg_slide_out_right)
            .setPopEnterAnim(R.anim.arg_slide_in_left)
            .setPopExitAnim(R.anim.arg_slide_out_right)
            .build())
    }

    fun navigateReplace(navController: NavController, destinationResId: Int, args: Bundle?) {
        // Null options mean no custom animations, so the NavController's default transition
        // applies.
        navController.navigate(destinationResId, args, null)
    }

    internal fun navigateToPartnerScreen(
        fragment: Fragment,
        animate: Boolean,
        partner: DataPartnersAdapter.PartnerItem,
        isPendingChange: Boolean?,
        isRoot: Boolean?,
    ) {
        // A null isRoot counts as false, so the bundle only gets the isRoot key when it is
        // explicitly true.
        val args = buildPartnerArguments(partner, isRoot ?: false)
        val destinationId = resolveDestinationId(partner, isPendingChange)
        when (resolveTransition(animate, isRoot)) {
            NavigationMode.PUSH_TOP -> navigatePush(fragment.findNavController(), destinationId, args)
            NavigationMode.REPLACE -> navigateReplace(fragment.findNavController(), destinationId, args)
            NavigationMode.PUSH_SLIDE -> navigateSlide(fragment.findNavController(), destinationId, args)
        }
    }

    private fun resolveTransition(animate: Boolean, isRoot: Boolean?): NavigationMode {
        // Without animation the push preset is still used; with animation, a root screen gets no
        // custom transition and any other screen slides.
        if (!animate) return NavigationMode.PUSH_TOP
        if (isRoot == true) return NavigationMode.REPLACE
        return NavigationMode.PUSH_SLIDE
    }

    private fun buildPartnerArguments(partner: DataPartnersAdapter.PartnerItem, isRoot: Boolean): Bundle {
        val args = if (isRoot) bundleOf("isRoot" to true) else bundleOf()
        // accountStatus is added only for a connected partner with SUCCESS or IDLE substatus, the
        // same case that resolveDestinationId sends to the already-success screen; it carries the
        // connection status text, not the substatus.
        if ((partner.status == ConnectionStatus.CONNECTED) &&
            (partner.subStatus == AccountStatus.SUCCESS || partner.subStatus == AccountStatus.IDLE)) {
            args.putString("accountStatus", partner.status.toString())
        }
        if (partner.dataPartner.isGrouping) {
            args.putString("singlePlatformId", partner.dataPartner.id)
        }
        return args
    }

    private fun resolveDestinationId(partner: DataPartnersAdapter.PartnerItem, isPendingChange: Boolean?): Int {
        // Checks run in order and the first match wins: a disabled partner goes to the disabled
        // screen even if it is also a grouping, and a grouping partner goes to the list screen
        // before any status is read.
        if (partner.dataPartner.isDisabled) return R.id.disabledFragment
        if (partner.dataPartner.isGrouping) return R.id.listFragment
        if (partner.isPendingChange(isPendingChange)) return R.id.dataPartnerLoginFragment
        // For example, CONNECTED with SCANNING leads to the connecting screen, ERROR with
        // errorCode auth_required leads to login, and a status not listed here also leads to
        // login.
        return when (partner.status) {
            null -> R.id.dataPartnerLoginFragment
            ConnectionStatus.CONNECTED -> when (partner.subStatus) {
                AccountStatus.USER_ACTION_REQUIRED -> R.id.dataPartnerTwoFactorAuthFragment
                AccountStatus.AWAITING_CONFIRMATION -> R.id.dataPartnerPDSFragment
                AccountStatus.SUCCESS, AccountStatus.IDLE -> R.id.dataPartnerAlreadySuccessFragment
                AccountStatus.AWAITING_CONNECTION, AccountStatus.SCANNING, AccountStatus.UPDATING -> R.id.dataPartnerConnectingFragment
                else -> R.id.dataPartnerAlreadyErrorFragment
            }
            ConnectionStatus.AWAITING_MFA -> R.id.dataPartnerTwoFactorAuthFragment
            ConnectionStatus.ERROR -> when (partner.errorCode) {
                "auth_required" -> R.id.dataPartnerLoginFragment
                else -> R.id.dataPartnerAlreadyErrorFragment
            }
            ConnectionStatus.PENDING, ConnectionStatus.AUTHENTICATING, ConnectionStatus.SUBMITTING_MFA -> R.id.dataPartnerConnectingFragment
            else -> R.id.dataPartnerLoginFragment
        }
    }

}
