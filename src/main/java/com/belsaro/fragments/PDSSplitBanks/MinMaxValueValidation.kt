/*
 * Checks a value against optional min and max limit strings and, on a breach, returns an error
 * holding the bank name and the limit formatted for US English. A non-null prevItemErrors is
 * returned unchanged, so chained calls keep the first failure found. Blank or null limits are
 * skipped.
 */
package com.belsaro.fragments.PDSSplitBanks

import com.belsaro.fragments.PDSSplitBanks.DataPartnerSplitBanksFragment.AllocationError
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat

internal data class MinMaxValueValidation(
    var error: AllocationError,
    val bankName: String,
    val valueBreached: String
) {
    companion object {
        fun validate(
            value: BigDecimal,
            min: String?,
            max: String?,
            bankName: String,
            prevItemErrors: MinMaxValueValidation?,
            isPercentBucket: Boolean
        ): MinMaxValueValidation? {
            if (prevItemErrors != null) return prevItemErrors
            val maxValid = !max.isNullOrBlank()
            val minValid = !min.isNullOrBlank()
            var error: AllocationError? = null
            var condition: BigDecimal = BigDecimal.ZERO
            if (minValid && value < BigDecimal(min!!)) {
                error = AllocationError.BELOW_MIN
                condition = BigDecimal(min)
            }
            // Runs after the min check, so when both limits are breached (min above max) ABOVE_MAX
            // wins.
            if (maxValid && value > BigDecimal(max!!)) {
                error = AllocationError.ABOVE_MAX
                condition = BigDecimal(max)
            }
            // Equal min and max means the value must match exactly
            if (error != null && maxValid && minValid && BigDecimal(min!!).equals(BigDecimal(max))) {
                // Example: min = max = 50 and value 40 gives NOT_EQUAL_TO_REQUIRED with limit 50.
                // BigDecimal.equals compares scale too, so "50" and "50.00" do not count as equal.
                error = AllocationError.NOT_EQUAL_TO_REQUIRED
                condition = BigDecimal(min)
            }
            return if (error != null) {
                val usa = java.util.Locale("en", "US")
                // Example: 12.5 rounds to 13, so it differs and two fraction digits are shown.
                val hasFraction = condition != condition.setScale(0, RoundingMode.HALF_UP)
                // Percent limits are whole percents: 25 becomes 0.2500, which formats as "25%".
                val formatted = if (isPercentBucket) {
                    NumberFormat.getPercentInstance(usa).apply {
                        minimumFractionDigits = if (hasFraction) 2 else 0
                    }.format(condition.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP))
                } else {
                    // Example: a limit of 1000 formats as "$1,000".
                    NumberFormat.getCurrencyInstance(usa).apply {
                        minimumFractionDigits = if (hasFraction) 2 else 0
                    }.format(condition)
                }
                MinMaxValueValidation(
                    error = error!!,
                    bankName = bankName,
                    valueBreached = formatted
                )
            } else null
        }
    }
}
