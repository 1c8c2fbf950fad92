/*
 * Lists removed bank accounts, each with its name, the value it held before removal and an options
 * button that reports the item's stored position through onOptionsClick. Rows are matched to items
 * by each item's position field rather than by list index. canRestoreBank is asked on every bind
 * to decide whether the button shows.
 */
package com.belsaro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.fragments.PDSSplitBanks.DataPartnerSplitBanksFragment

internal class RemovedBankAdapter(
    private val bankValueList: List<DataPartnerSplitBanksFragment.BankListItem>,
    private val onOptionsClick: (Int) -> Unit,
    private val canRestoreBank: () -> Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val allocationViewHolder = holder as RemovedBankViewHolder
        // The row index is compared with each item's position field; if no item has this position,
        // nothing in the row is set.
        val bankItem = bankValueList.firstOrNull { position == it.position }
        if (bankItem != null) {
            allocationViewHolder.titleView.text = bankItem.allocation.bankAccount.bankName
            allocationViewHolder.secondLineView.visibility = View.VISIBLE

            // A non-blank original amount wins; otherwise the original percent is used, and a
            // missing percent falls back to "0", giving "Previously: 0%".
            val previousValueIsAmount = !bankItem.allocation.originalAmountAllocation.isNullOrBlank()
            val previousValue = if (previousValueIsAmount) {
                bankItem.allocation.originalAmountAllocation
            } else {
                bankItem.allocation.originalPercentAllocation ?: "0"
            }
            allocationViewHolder.secondLineView.text = allocationViewHolder.formatPreviousValue(previousValueIsAmount, previousValue)
            // The button is shown only when restoring is allowed and hidden otherwise.
            if (canRestoreBank()) {
                allocationViewHolder.optionsButton.visibility = View.VISIBLE
            } else {
                allocationViewHolder.optionsButton.visibility = View.GONE
            }

            // A new listener replaces the old one on each bind, so a reused row reports the
            // current item's position.
            allocationViewHolder.optionsButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onOptionsClick(bankItem.position)
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflate =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.arg_removed_bank_list_cell, parent, false)
        return RemovedBankViewHolder(inflate)
    }

    /**
     * The count comes from the list size, but a row only gets data when some item's position
     * equals its index.
     */
    override fun getItemCount(): Int {
        return bankValueList.size
    }

    class RemovedBankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.bankTitle)
        val secondLineView: TextView = itemView.findViewById(R.id.bankSecondLine)
        val optionsButton: AppCompatImageButton = itemView.findViewById(R.id.optionsButton)

        fun formatPreviousValue(previousValueIsAmount: Boolean, previousValue: String): String {
            // "remainder" means the primary account. A trailing ".0" is removed, so "100.0" becomes "100".
            val defaultText = if (previousValue == "remainder") {
                "Primary"
            }
            else {
                // The "remainder" check above applies to amounts and percents alike. Only a
                // literal ".0" is stripped, so "12.50" stays as is and shows as "$12.50" or
                // "12.50%".
                val cleanedUpValue = previousValue.removeSuffix(".0")
                if (previousValueIsAmount) {
                    "\$$cleanedUpValue"
                }
                else {
                    "$cleanedUpValue%"
                }
            }
            return "Previously: $defaultText"
        }
    }
}
