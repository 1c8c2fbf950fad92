/*
 * Binds a list of pay allocations into rows that show the bank name and either a dollar amount or
 * a percentage. onBindViewHolder sets each row in stages. It first sets the first-row label and
 * the default title colour, then the amount or percent text. Two overrides follow: rows at or past
 * maxAllocationCount are shown as removed, and rows after the first are hidden and greyed until
 * suggestions are calculated. Visibility and colours are set on every bind because RecyclerView
 * reuses row views.
 */
package com.belsaro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.api.model.PayAllocation

/**
 * amountValues picks dollar amounts over percentages for every row, and maxAllocationCount is the
 * index from which rows are shown as removed.
 */
internal class BankAllocationAdapter(
    private val bankAllocations: List<PayAllocation>,
    private val maxAllocationCount: Int,
    private val amountValues: Boolean,
    private val suggestedAllocationsCalculated: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns an AllocationViewHolder.
        val allocationViewHolder = holder as AllocationViewHolder
        val bankItem = bankAllocations[position]
        val maxAllocationCount = maxAllocationCount
        val amountValues = amountValues
        val suggestedAllocationsCalculated = suggestedAllocationsCalculated
        // Only the first row shows the label, with the arg_label_new text, and its background;
        // every other row hides both so a reused first-row view does not keep them.
        if (position == 0) {
            allocationViewHolder.labelView.visibility = View.VISIBLE
            allocationViewHolder.backgroundView.visibility = View.VISIBLE
            allocationViewHolder.labelView.text =
                allocationViewHolder.itemView.resources.getText(R.string.arg_label_new)
        } else {
            allocationViewHolder.labelView.visibility = View.GONE
            allocationViewHolder.backgroundView.visibility = View.GONE
        }

        allocationViewHolder.titleView.text = bankItem.bankAccount.bankName
        // The title is reset to black on each bind; the removed and not-yet-suggested branches
        // below may turn it grey afterwards.
        allocationViewHolder.titleView.setTextColor(
            ContextCompat.getColor(
                allocationViewHolder.itemView.context,
                R.color.arg_colorBlack
            )
        )
        // A null value marks the account that takes the primary share, shown as "Primary" in
        // purple. With amount "250" the text is "$250", and with percent "33.3" it is "33%".
        if (amountValues) {
            val amountValue = bankItem.amountDetails?.value
            if (amountValue == null) {
                allocationViewHolder.amountView.text = "Primary"
                allocationViewHolder.amountView.setTextColor(
                    ContextCompat.getColor(
                        allocationViewHolder.itemView.context,
                        R.color.arg_colorPurple
                    )
                )
            } else {
                // formatAmount rounds to a whole number, so an amount of "99.6" shows as "$100".
                allocationViewHolder.amountView.text =
                    "\$" + allocationViewHolder.formatAmount(amountValue)
                allocationViewHolder.amountView.setTextColor(
                    ContextCompat.getColor(
                        allocationViewHolder.itemView.context,
                        R.color.arg_colorBlack
                    )
                )
            }
        } else {
            val percentPayAllocation = bankItem.percentDetails?.value
            if (percentPayAllocation == null) {
                allocationViewHolder.amountView.text = "Primary"
                // The colour is set in both percent branches so a recycled row never keeps the
                // purple "Primary" colour; the amount branch sets it the same way.
                allocationViewHolder.amountView.setTextColor(
                    ContextCompat.getColor(
                        allocationViewHolder.itemView.context,
                        R.color.arg_colorPurple
                    )
                )
            } else {
                allocationViewHolder.amountView.text =
                    allocationViewHolder.formatAmount(percentPayAllocation) + "%"
                allocationViewHolder.amountView.setTextColor(
                    ContextCompat.getColor(
                        allocationViewHolder.itemView.context,
                        R.color.arg_colorBlack
                    )
                )
            }
        }

        // Rows from maxAllocationCount on show the removed text in grey, replacing the amount set
        // above. With maxAllocationCount 3, rows 3 and later are removed, and with 0 every row is.
        if (position >= maxAllocationCount) {
            allocationViewHolder.amountView.text =
                allocationViewHolder.itemView.resources.getText(R.string.arg_pd_allocation_removed)
            allocationViewHolder.titleView.setTextColor(
                ContextCompat.getColor(
                    allocationViewHolder.itemView.context,
                    R.color.arg_colorGrey40
                )
            )
            allocationViewHolder.amountView.setTextColor(
                ContextCompat.getColor(
                    allocationViewHolder.itemView.context,
                    R.color.arg_colorGrey40
                )
            )
        }

        // Until suggestions are calculated, every row but the first hides its amount; it is set
        // visible first so a rebound view does not keep it hidden.
        allocationViewHolder.amountView.visibility = View.VISIBLE
        // Row 0 is exempt, so before calculation only it shows an amount; the grey title here can
        // coincide with the grey already set by the removed branch.
        if (!suggestedAllocationsCalculated && position > 0) {
            allocationViewHolder.amountView.visibility = View.GONE
            allocationViewHolder.titleView.setTextColor(
                ContextCompat.getColor(
                    allocationViewHolder.itemView.context,
                    R.color.arg_colorGrey40
                )
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflate =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.arg_allocation_list_item, parent, false)
        return AllocationViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return bankAllocations.size
    }

    class AllocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.bankAllocationTitle)
        val amountView: TextView = itemView.findViewById(R.id.bankAmount)
        val labelView: TextView = itemView.findViewById(R.id.bankAllocationLabel)
        val backgroundView: View = itemView.findViewById(R.id.labelBackground)

        /**
         * The string is parsed as a Float and printed with no decimals in the default locale; null
         * becomes "0", and text that is not a number makes toFloat throw NumberFormatException.
         */
        fun formatAmount(value: String?): String = String.format("%.0f", value?.toFloat() ?: 0f)
    }
}
