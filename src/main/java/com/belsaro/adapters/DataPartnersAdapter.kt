/*
 * Renders a list of data partners, each row showing name, kind label, logo, an optional hint and a
 * status icon, plus a separate row type for a link whose title comes from configuration.
 * PartnerItem holds the per-row state, and getItemViewType sends rows with isCantFindLink set to
 * their own layout and holder. While binding a partner row, the adapter asks accountProvider for
 * the stored account of that item. It combines that account's wasConnected flag with status and
 * subStatus to pick an icon, which spins while connecting. Setting animateItems arms a single
 * fade-in for the next bound row.
 */
package com.belsaro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.api.model.Account
import com.belsaro.api.model.AccountStatus
import com.belsaro.api.model.ConnectionStatus
import com.belsaro.api.model.ItemSearchResponse.Item
import com.belsaro.helpers.PartnerLogoHelper

internal class DataPartnersAdapter(
    private val accountProvider: (PartnerItem) -> Account?,
    val onPartnerClicked: (PartnerItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Mutable row state that ConnectionsAdapter also reads, using the same dataPartner, status,
     * subStatus, errorCode and isAwaitingMfa.
     */
    class PartnerItem(
        var accountId: String?,
        var status: ConnectionStatus?,
        var errorCode: String?,
        var dataPartner: Item,
        var partnerHint: Item.Hint?,
        var isCantFindLink: Boolean,
        private var visible: Boolean,
        var subStatus: AccountStatus?,
        var message: String?
    ) {
        /**
         * Builds an ordinary partner row, with isCantFindLink false and visible true.
         */
        constructor(
            accountId: String?,
            status: ConnectionStatus?,
            errorCode: String?,
            dataPartner: Item,
            partnerHint: Item.Hint?,
            subStatus: AccountStatus?,
            message: String?
        ) :
                this(accountId, status, errorCode, dataPartner, partnerHint, false, true, subStatus, message)


        val isAwaitingMfa: Boolean
            get() = status == ConnectionStatus.AWAITING_MFA

        // True when no status icon should be shown: the account was not connected before and no MFA is pending.
        fun isPendingChange(oldWasConnected: Boolean?): Boolean {
            // Example: oldWasConnected null with status CONNECTED returns true, so
            // onBindViewHolder shows no icon; oldWasConnected true returns false and the status
            // branch decides the icon.
            if (oldWasConnected == true || isAwaitingMfa) return false
            return true
        }

    }



    /**
     * In onCreateViewHolder, any viewType other than partnerViewType gets the cant-find-link
     * layout.
     */
    private val partnerViewType = 1
    private val cantFindLinkViewType = 2
    /**
     * Keyed by adapter position and holding the last fade-in started there; within this class it
     * is only written.
     */
    private val animations: MutableMap<Int, Animation> = mutableMapOf()

    var items = arrayListOf<PartnerItem>()
    /**
     * One-shot flag: animateItemIn clears it after animating the first row bound while it is true.
     * Example: set it to true, then bind positions 0 and 1, and only position 0 fades in.
     */
    var animateItems = false

    /**
     * Matches rows like ConnectionDiffCallback: the new list comes first, rows match only at the
     * same index with the same partner id, and only status is compared as content.
     */
    class PartnerDiffCallback(
        private val newList: List<PartnerItem>,
        private val oldList: List<PartnerItem>
    ) :
        DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size

        override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean =
            oldPos == newPos && oldList[oldPos].dataPartner.id == newList[newPos].dataPartner.id

        override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean =
            oldList[oldPos].status == newList[newPos].status
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == partnerViewType) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.arg_partners_list_cell, parent, false)
            return PartnerViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.arg_cant_find_link_item_cell, parent, false)
            return CantFindLinkViewHolder(view)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int =
        if (items[position].isCantFindLink) cantFindLinkViewType else partnerViewType

    /**
     * Holds the chosen status icon and whether it should spin; a null in its place means no icon
     * is shown.
     */
    private data class StatusDisplay(
        @DrawableRes val drawable: Int,
        val isConnecting: Boolean
    )

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        if (item.isCantFindLink) {
            val viewHolder = holder as CantFindLinkViewHolder
            val title = Belsaro.instance.config.cantFindLinkItemTitle
            val resources = viewHolder.linkTextView.context.resources

            // Uses the configured title when it is set, otherwise the bundled string resource.
            viewHolder.linkTextView.text = title ?: resources.getString(R.string.arg_feedback_form_link_title_queried)

            viewHolder.itemView.setOnClickListener { onPartnerClicked(item) }
            animateItemIn(viewHolder.itemView, position)
        } else {
            val viewHolder = holder as PartnerViewHolder
            viewHolder.nameView.text = item.dataPartner.name
            viewHolder.tagView.text = item.dataPartner.kindLabel

            // The hint text and icon show only when the item has a hint and its partner's
            // hintShownInSearch is true. Every other case hides both, which also clears what a
            // recycled holder showed before.
            item.partnerHint?.let { hint ->
                if (item.dataPartner.hintShownInSearch == true) {
                    viewHolder.hintView.visibility = View.VISIBLE
                    viewHolder.hintView.text =
                        listOf(hint.connectorLabel, hint.keyLabel).joinToString(" ")
                    viewHolder.hintIconView.visibility = View.VISIBLE
                    PartnerLogoHelper.setPlaceholderLogo(
                        viewHolder.hintIconView,
                        hint.imageUrl,
                        hint.keyLabel ?: ""
                    )
                } else {
                    viewHolder.hintView.visibility = View.GONE
                    viewHolder.hintIconView.visibility = View.GONE
                }
            } ?: run {
                viewHolder.hintView.visibility = View.GONE
                viewHolder.hintIconView.visibility = View.GONE
            }

            // The progress bar over the logo is hidden once the logo load finishes, whether it
            // succeeded or failed.
            PartnerLogoHelper.setPartnerLogo(
                viewHolder.logoView,
                item.dataPartner,
                onSuccess = { viewHolder.progressBar?.visibility = View.GONE },
                onFailure = { viewHolder.progressBar?.visibility = View.GONE }
            )

            val loadingOrErrorStatus: StatusDisplay? = run {
                // A missing account gives a null wasConnected, which isPendingChange treats the
                // same as not connected, so no icon is shown unless MFA is awaited.
                val oldAccount = accountProvider.invoke(item)
                if (item.isPendingChange(oldAccount?.wasConnected)) {
                   return@run null
                } else {
                    // Example: CONNECTED with subStatus SCANNING gives the spinning connecting
                    // icon, while CONNECTED with a null or unlisted subStatus falls to the error
                    // icon.
                    when (item.status) {
                        ConnectionStatus.CONNECTED ->
                            when (item.subStatus) {
                                AccountStatus.USER_ACTION_REQUIRED, AccountStatus.AWAITING_CONFIRMATION -> StatusDisplay(R.drawable.arg_ic_action, false)
                                AccountStatus.AWAITING_CONNECTION, AccountStatus.SCANNING, AccountStatus.UPDATING -> StatusDisplay(R.drawable.arg_ic_connecting, true)
                                AccountStatus.SUCCESS, AccountStatus.IDLE, AccountStatus.UPDATE_SCHEDULED -> StatusDisplay(R.drawable.arg_ic_connected, false)
                                else -> StatusDisplay(R.drawable.arg_error, false)
                            }
                        ConnectionStatus.ERROR -> {
                            // This errorCode turns an error into the action icon instead of the
                            // error icon.
                            if (item.errorCode == "auth_required") {
                                StatusDisplay(R.drawable.arg_ic_action, false)
                            } else {
                                StatusDisplay(R.drawable.arg_error, false)
                            }
                        }
                        ConnectionStatus.PENDING, ConnectionStatus.AUTHENTICATING, ConnectionStatus.SUBMITTING_MFA -> StatusDisplay(R.drawable.arg_ic_connecting, true)
                        ConnectionStatus.AWAITING_MFA -> StatusDisplay(R.drawable.arg_ic_action, false)
                        else -> {
                            if (item.errorCode == "authenticating") {
                                StatusDisplay(R.drawable.arg_error, false)
                            } else {
                                null
                            }
                        }
                    }
                }
            }

            // Stops any spin left from an earlier bind of this recycled holder before the new icon
            // is decided.
            viewHolder.statusView.clearAnimation()
            // The icon is applied as the background, not as the image source. Without a status the
            // view becomes INVISIBLE rather than GONE, so it keeps its space in the row.
            loadingOrErrorStatus?.let { status ->
                viewHolder.statusView.visibility = View.VISIBLE
                viewHolder.statusView.setBackgroundResource(status.drawable)

                if (status.isConnecting) {
                    // Rotates half a turn about the view's centre every 700 ms, linearly and
                    // without end, until the next bind clears it.
                    val rotate = android.view.animation.RotateAnimation(
                        0f, 180f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                    )
                    rotate.interpolator = LinearInterpolator()
                    rotate.repeatCount = Animation.INFINITE
                    rotate.duration = 700L
                    viewHolder.statusView.startAnimation(rotate)
                }

                // Any status icon hides the hint icon, overriding the hint branch above.
                viewHolder.hintIconView.visibility = View.GONE
            } ?: run { viewHolder.statusView.visibility = View.INVISIBLE }

            viewHolder.itemView.setOnClickListener { onPartnerClicked(item) }

            animateItemIn(viewHolder.itemView, position)
        }
    }

    private fun animateItemIn(itemView: View, position: Int) {
        if (!animateItems) return

        val context = itemView.context

        val animation = AnimationUtils.loadAnimation(context, R.anim.arg_item_fade_in)
        animation.duration = 500
        itemView.startAnimation(animation)
        animations[position] = animation
        animateItems = false
    }

    class PartnerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logoView: AppCompatImageView = itemView.findViewById(R.id.partnerLogoImageView)
        val nameView: AppCompatTextView = itemView.findViewById(R.id.dataPartnerNameTextView)
        val tagView: AppCompatTextView = itemView.findViewById(R.id.dataPartnerTagTextView)
        val statusView: AppCompatImageView = itemView.findViewById(R.id.statusImageView)
        /**
         * Typed as nullable, so the logo callbacks reach it through safe calls.
         */
        val progressBar: ProgressBar? = itemView.findViewById(R.id.partnerLogoProgressBar)
        val hintView: TextView = itemView.findViewById(R.id.hintTextView)
        val hintIconView: AppCompatImageView = itemView.findViewById(R.id.hintImageView)
    }

    class CantFindLinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val linkTextView: AppCompatTextView = itemView.findViewById(R.id.cantFindLinkItemTextView)
    }
}
