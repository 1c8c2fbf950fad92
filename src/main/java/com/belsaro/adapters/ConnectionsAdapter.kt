/*
 * Shows each connected partner as a row with a logo and a status overlay, driven by the public
 * items list of PartnerItem values declared in DataPartnersAdapter. onCreateViewHolder inflates
 * one layout and caches its five views in ConnectionViewHolder. onBindViewHolder loads the partner
 * logo into both the large and small image views and resets every overlay to a default. It then
 * picks a loading, red-dot or hidden state from status and subStatus, and taps go to the
 * constructor callback. ConnectionDiffCallback compares two item lists so callers can dispatch
 * updates.
 */
package com.belsaro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.api.model.AccountStatus
import com.belsaro.api.model.ConnectionStatus
import com.belsaro.helpers.PartnerLogoHelper

internal class ConnectionsAdapter(private val onItemClicked: (item: DataPartnersAdapter.PartnerItem) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemCount and onBindViewHolder read this list directly, so after replacing or changing it
     * a caller has to notify the adapter, for example with the result of a ConnectionDiffCallback
     * diff.
     */
    var items: ArrayList<DataPartnersAdapter.PartnerItem> = arrayListOf()

    /**
     * Takes the new list first and the old list second, so callers must pass them in that order.
     */
    class ConnectionDiffCallback(
        private val newList: List<DataPartnersAdapter.PartnerItem>,
        private val oldList: List<DataPartnersAdapter.PartnerItem>
    ) :
        DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size

        // Rows match only when they sit at the same index with the same partner id, so a partner
        // that changed position counts as removed and inserted rather than moved.
        override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean =
            oldPos == newPos && oldList[oldPos].dataPartner.id == newList[newPos].dataPartner.id

        // Only status is compared, so a change in subStatus or errorCode alone counts as unchanged
        // content and that row is not rebound by the diff.
        override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean =
            oldList[oldPos].status == newList[newPos].status
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.arg_my_connections_item, parent, false)

        return ConnectionViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ConnectionViewHolder
        val item = items[position]

        PartnerLogoHelper.setPartnerLogo(viewHolder.logoView, item.dataPartner, onSuccess = null, onFailure = null)
        PartnerLogoHelper.setPartnerLogo(viewHolder.smallLogoView, item.dataPartner, onSuccess = null, onFailure = null)

        // Holders are recycled, so every view is reset to this default before the branches below
        // change only what differs from it.
        viewHolder.logoView.visibility = View.VISIBLE
        viewHolder.smallLogoView.visibility = View.GONE
        viewHolder.statusView.visibility = View.VISIBLE
        viewHolder.statusBackgroundView.visibility = View.VISIBLE
        viewHolder.progressBar.visibility = View.GONE

        // Branches are tried in order, so a loading status wins over errorCode: an AUTHENTICATING
        // item with any errorCode still shows the spinner.
        when {
            item.status == ConnectionStatus.AUTHENTICATING ||
                    item.status == ConnectionStatus.PENDING ||
                    item.status == ConnectionStatus.SUBMITTING_MFA -> {
                showLoading(viewHolder)
            }

            // Reached for ERROR, or for any status not caught above whose errorCode is this
            // literal; the red dot replaces whatever image statusView held.
            item.status == ConnectionStatus.ERROR || item.errorCode == "authenticating" -> {
                viewHolder.statusView.setImageResource(R.drawable.arg_ic_red_circle_small)
            }

            item.status == ConnectionStatus.CONNECTED -> {
                // With a null subStatus, or one not listed below, the defaults set above stay in
                // place.
                item.subStatus?.let { subStatus ->
                    when (subStatus) {
                        AccountStatus.AWAITING_CONNECTION,
                        AccountStatus.SCANNING,
                        AccountStatus.UPDATING -> showLoading(viewHolder)

                        AccountStatus.SUCCESS,
                        AccountStatus.IDLE,
                        AccountStatus.UPDATE_SCHEDULED -> hideStatusViews(viewHolder)

                        AccountStatus.ERROR -> viewHolder.statusView.setImageResource(R.drawable.arg_ic_red_circle_small)
                        else -> {}
                    }
                }
            }
            // Covers a null status and any status not handled above except AWAITING_MFA, which
            // keeps the default visible overlay.
            !item.isAwaitingMfa -> hideStatusViews(viewHolder)
        }

        viewHolder.itemView.setOnClickListener { onItemClicked(item) }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun hideStatusViews(viewHolder: ConnectionViewHolder) {
        viewHolder.statusView.visibility = View.GONE
        viewHolder.statusBackgroundView.visibility = View.GONE
    }

    /**
     * Swaps the large logo for the small one beside the progress bar and hides both status images.
     */
    private fun showLoading(viewHolder: ConnectionViewHolder) {
        viewHolder.statusView.visibility = View.GONE
        viewHolder.statusBackgroundView.visibility = View.GONE
        viewHolder.logoView.visibility = View.GONE
        viewHolder.smallLogoView.visibility = View.VISIBLE
        viewHolder.progressBar.visibility = View.VISIBLE
    }

    class ConnectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logoView: ImageView = itemView.findViewById(R.id.largeItemIcon)
        val smallLogoView: ImageView = itemView.findViewById(R.id.smallItemIcon)
        val statusView: ImageView = itemView.findViewById(R.id.largeItemNotifOrange)
        val statusBackgroundView: ImageView = itemView.findViewById(R.id.largeItemNotifBackground)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
    }
}
