/*
 * Shows one editable row per bank allocation, in either dollar or percent mode, and turns what the
 * user types into a normalized value that is reported back by position. Each bind fills the row's
 * views from the list item and installs a fresh TextWatcher. The watcher rewrites the field, and
 * the rewrite runs the watcher again. That second pass sees text that is already normalized, so
 * the loop stops after one round. The list items are shared with the caller: the watcher sets
 * isUnfilled on them, and BankValueUtils reads the whole list to decide limits and movability.
 */
package com.belsaro.adapters

import android.graphics.PorterDuff
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.fragments.PDSSplitBanks.AllocationScales
import com.belsaro.fragments.PDSSplitBanks.BankValueUtils
import com.belsaro.fragments.PDSSplitBanks.DataPartnerSplitBanksFragment
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * dollarMode is fixed for the adapter's lifetime and picks both the display unit and the watcher
 * branch. scales supplies the maximum number of decimal digits for each mode.
 */
class BankSplitAdapter(
    private val bankValueList: List<DataPartnerSplitBanksFragment.BankListItem>,
    private val scales: AllocationScales,
    private val onValueChangedCallback: (String, Int) -> Unit,
    private val dollarMode: Boolean,
    private val onOptionsClick: (position: Int) -> Unit,
    private val rowLimit: Int,
    private val setFocusListener: (bankInput: View) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class InputViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText = itemView.findViewById<TextView>(R.id.bankTitle)
        val secondLineText = itemView.findViewById<TextView>(R.id.bankSecondLine)
        val primaryTagText = itemView.findViewById<TextView>(R.id.primaryTag)
        val primaryTagPercentText = itemView.findViewById<TextView>(R.id.primaryTagPercent)
        val textInput = itemView.findViewById<EditText>(R.id.textInput)
        val optionsButton = itemView.findViewById<AppCompatImageButton>(R.id.optionsButton)
        /**
         * Holds the listener installed by the last bind so the next bind can detach it; without
         * this, recycled rows would stack watchers that each report under a stale position.
         */
        var watcher: TextWatcher? = null


        companion object {
            fun getSplitInput(holder: InputViewHolder): EditText {
                return holder.textInput
            }

            /**
             * Percent mode uses this to choose whether the remaining share is measured against all
             * other rows or only the rows above.
             */
            fun isPrimarySelected(
                bankValueList: List<DataPartnerSplitBanksFragment.BankListItem>
            ): Boolean {
                return bankValueList.any { it.isPrimary }
            }

            /**
             * Drops a trailing ".0" and rounds anything past two decimals with the default locale,
             * so "5.0" becomes "5" and "3.333" becomes "3.33". A result like "4.00" is cut to "4".
             */
            fun formatScaleValue(value: String): String {
                var newAmount = value
                if (newAmount.endsWith(".0")) {
                    newAmount = newAmount.replace(".0", "")
                }
                if (newAmount.substringAfter(".", "").length > 2) {
                    newAmount = String.format("%.2f", newAmount.toFloat())
                    newAmount = newAmount.replace(".00", "")
                }
                return newAmount
            }

            /**
             * formatPreviousValue(false, "40.0") gives "Previously: 40%", and
             * formatPreviousValue(true, "12.5") gives "Previously: $12.5".
             */
            fun formatPreviousValue(isAmount: Boolean, previousValue: String): String {
                var previousAmountText = previousValue

                // "remainder" marks the primary account, shown without a unit
                previousAmountText = if (previousAmountText == "remainder") "Primary"
                else {
                    val formattedAmount = formatScaleValue(previousAmountText)
                    if (isAmount) "$$formattedAmount"
                    else "$formattedAmount%"
                }

                previousAmountText = "Previously: $previousAmountText"

                return previousAmountText
            }
        }

        /**
         * A null isUnfilled counts as filled, so the tint is cleared.
         */
        fun updateHighlight(
                element: DataPartnerSplitBanksFragment.BankListItem
        ) {
            if (element.isUnfilled == true) {
                textInput.background.apply {
                    setColorFilter(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.arg_colorOminous10
                        ),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            } else {
                textInput.background.clearColorFilter()
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return InputViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.arg_bank_division_input, parent, false)
        )
    }


    /**
     * The item is found by its own position field, not by list index. If no item matches, nothing
     * in the holder is rebound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val inputHolder = holder as InputViewHolder
        val element = bankValueList.find { it.position == position }

        element?.let { bankListElement ->
            val allocation = bankListElement.allocation
            val elementPosition = bankListElement.position
            // Must run before any setText below, or the previous watcher would react to the bound
            // text and report it for the old row.
            inputHolder.textInput.removeTextChangedListener(inputHolder.watcher)

            inputHolder.titleText.text = allocation.bankAccount.bankName
            // A non-blank original dollar amount wins. Otherwise the original percent is shown,
            // and a missing one reads "Previously: 0%".
            val originalAmount = allocation.originalAmountAllocation
            if (!originalAmount.isNullOrBlank())
                inputHolder.secondLineText.text = InputViewHolder.formatPreviousValue(true, originalAmount)
            else
                inputHolder.secondLineText.text = InputViewHolder.formatPreviousValue(false, allocation.originalPercentAllocation ?: "0")

            // "25.00" in dollar mode shows as "$25". "remainder" in percent mode shows as "0%".
            var value = bankListElement.value.replace(".00", "")
            if (value == "remainder") value = "0"
            value = if (dollarMode) "$$value" else "$value%"

            inputHolder.textInput.setText(if (bankListElement.isUnfilled == true) "" else value)
            // Only rows with a visible input get the focus listener.
            if (bankListElement.isPrimary) {
                inputHolder.textInput.visibility = View.GONE
                inputHolder.primaryTagText.visibility = View.VISIBLE
            } else {
                inputHolder.textInput.visibility = View.VISIBLE
                inputHolder.primaryTagText.visibility = View.GONE
                setFocusListener(inputHolder.textInput)
            }

            inputHolder.optionsButton.setOnClickListener {
                onOptionsClick(elementPosition)
            }

            // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned. The row
            // at position 0 that was not added manually gets yellow "New" text, which replaces the
            // previous-value line.
            if (allocation.bankAccount.isNewBank == true) {
                inputHolder.optionsButton.visibility = View.VISIBLE
                inputHolder.secondLineText.text = "Added manually"
            } else {
                val isMovable = BankValueUtils.isBankMovable(elementPosition, bankValueList, dollarMode)
                inputHolder.optionsButton.visibility =  if (allocation.canBeRemoved == true || isMovable == true) View.VISIBLE else View.INVISIBLE
                if (bankListElement.position == 0) {
                    inputHolder.secondLineText.setTextColor(ContextCompat.getColor(
                        inputHolder.itemView.context,
                        R.color.arg_colorYellow
                    ))
                    inputHolder.secondLineText.text = "New"
                }
            }

            val isPrimarySelected = { bankValueList: List<DataPartnerSplitBanksFragment.BankListItem> ->
                InputViewHolder.isPrimarySelected(bankValueList)
            }

            // The cursor goes just before the trailing "%" so typing continues in the number. For
            // "0%" the whole text is selected so the next key replaces the zero.
            val setPercentInput = { text: String ->
                inputHolder.textInput.setText(text)
                if (inputHolder.textInput.editableText.isNotEmpty()) {
                    Selection.setSelection(
                        inputHolder.textInput.editableText,
                        inputHolder.textInput.editableText.length - 1
                    )
                }
                if (inputHolder.textInput.editableText.toString() == "0%") {
                    Selection.selectAll(inputHolder.textInput.editableText)
                }
            }


            // One watcher per holder: the one from an earlier bind was removed above.
            inputHolder.watcher = object : TextWatcher {
                // With scales.amount = 2, "$12.349" is floored to "$12.34". That rewrite runs this
                // method again, and the second pass reports "12.34".
                override fun afterTextChanged(text: Editable?) {
                    if (dollarMode) {
                        val maxDigits = scales.amount
                        var newAmount = text.toString()
                        newAmount = newAmount.removePrefix("$")

                        try {
                            val amount = BigDecimal(newAmount)

                            // With scales.amount = 0, a trailing "." such as "5." is also floored,
                            // turning it into "$5".
                            if (amount.scale() > maxDigits ||
                                (maxDigits == 0 && newAmount.endsWith("."))
                            ) {
                                val flooredAmount = amount.setScale(maxDigits, RoundingMode.FLOOR)
                                inputHolder.textInput.setText("$$flooredAmount")
                                Selection.setSelection(
                                    inputHolder.textInput.editableText,
                                    inputHolder.textInput.editableText.length
                                )
                            } else {
                                // When the "$" was deleted it is put back. The re-entry caused by
                                // that setText reports the same value a second time.
                                onValueChangedCallback(newAmount, elementPosition)
                                if (!text.toString().startsWith("$")) {
                                    inputHolder.textInput.setText("$$newAmount")
                                    Selection.setSelection(
                                        inputHolder.textInput.editableText,
                                        inputHolder.textInput.editableText.length
                                    )
                                }
                            }
                        } catch (_: Throwable) {
                            onValueChangedCallback("0", elementPosition)
                            inputHolder.textInput.setText("$0")
                            inputHolder.textInput.selectAll()
                        }
                    } else {
                        val maxDigits = scales.percent
                        var newAmount = text.toString()

                        if (text.toString().contains("%")) {
                            newAmount = text.toString().replace("%", "")
                        }

                        val primarySelected = isPrimarySelected(bankValueList)
                        // Maps input that is only empty, "00" or "." to a parseable number before
                        // the float conversions below.
                        newAmount = when (newAmount) {
                            "", "00" -> "0"
                            "." -> "0."
                            else -> newAmount
                        }

                        // With a primary row, the cap is 100 minus every other row. Without one,
                        // it is 100 minus the rows above this one only.
                        val remaining =
                            if (primarySelected) (100 - BankValueUtils.sumOtherAmounts(elementPosition, bankValueList))
                            else (100 - BankValueUtils.sumAmountsBefore(elementPosition, bankValueList))

                        // If other rows sum to 70 and the user types 45, the value is capped to
                        // the remaining amount. A result such as "30.0" is shown as "30".
                        if (newAmount.toFloat() > remaining) {
                            newAmount = remaining.toString()
                            if (newAmount.endsWith(".0")) {
                                newAmount = newAmount.replace(".0", "")
                            }
                        }

                        // Locale.US keeps the decimal point a period for the parse on the next
                        // pass. With scales.percent = 1, "12.34" becomes "12.3".
                        if (newAmount.substringAfter(".", "").length > maxDigits) {
                            newAmount = String.format(
                                Locale.US, "%.${maxDigits}f",
                                newAmount.toFloat()
                            )
                            newAmount = newAmount.replace(".00", "")
                        }

                        // Rewriting only when the text differs is what ends the re-entry loop. The
                        // inner pass reports first, then this pass reports the same value.
                        if ("$newAmount%" != text.toString()) {
                            setPercentInput("$newAmount%")
                        }

                        onValueChangedCallback(newAmount, elementPosition)
                    }

                    // The flag lives on the shared list item, so after any edit the row stays
                    // unhighlighted across later rebinds.
                    bankListElement.isUnfilled = false
                    inputHolder.updateHighlight(bankListElement)

                }

                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            }
            inputHolder.textInput.addTextChangedListener(inputHolder.watcher)

            // Primary rows in percent mode show their share next to the tag, for example a value
            // of 62.5 becomes "62.5%".
            val primaryValue = bankListElement.primaryValue
            if (bankListElement.isPrimary && !dollarMode && primaryValue != null) {
                inputHolder.primaryTagPercentText.visibility = View.VISIBLE
                inputHolder.primaryTagPercentText.text = "${InputViewHolder.formatScaleValue(primaryValue.toString())}%"
            } else inputHolder.primaryTagPercentText.visibility = View.GONE

            // Runs on every bind because a recycled holder may still carry another row's tint.
            inputHolder.updateHighlight(bankListElement)
        }
    }


    /**
     * Every adapter position from 0 to size minus 1 needs an item whose position field matches it,
     * or that row is left unbound.
     */
    override fun getItemCount() = bankValueList.size
}
