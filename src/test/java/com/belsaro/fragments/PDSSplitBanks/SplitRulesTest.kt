/*
 * Robolectric unit tests of the split screen's rules and of its adapter. bank builds a
 * BankListItem whose PayAllocation carries one AllocationDetails, holding the value and optional
 * min and max, in both detail slots. message turns a result's reason, amount and label into the
 * text the screen would show. The first two tests call BankValueUtils.validateSplit directly, with
 * true as the first argument for amounts and false for percents. The last test binds one recycled
 * BankSplitAdapter holder to two rows and checks how typed input is cut and where it is reported.
 */
package com.belsaro.fragments.PDSSplitBanks

import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import com.belsaro.R
import com.belsaro.adapters.BankSplitAdapter
import com.belsaro.api.model.AllocationDetails
import com.belsaro.api.model.BankAccount
import com.belsaro.api.model.PayAllocation
import com.belsaro.api.model.PayDistributionSettings
import com.belsaro.fragments.PDSSplitBanks.DataPartnerSplitBanksFragment.AllocationError
import com.belsaro.fragments.PDSSplitBanks.DataPartnerSplitBanksFragment.BankListItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The split screen's rules (BankValueUtils, MinMaxValueValidation) and its adapter's precision. */
@RunWith(RobolectricTestRunner::class)
class SplitRulesTest {
    /**
     * Gives resource lookups and view inflation an AppCompat theme.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light)

    private fun bank(name: String, value: String, position: Int, min: String? = null, max: String? = null, primary: Boolean = false): BankListItem {
        val details = AllocationDetails(value, min, max, true)
        val account = BankAccount(name, "011000015", "12345678", "Checking", false)
        return BankListItem(name, value, position, PayAllocation("id-$position", account, details, details, false, true), primary)
    }

    /** The message the screen shows for a result with a min / max reason. */
    private fun message(result: BankSplitResult): String = context.getString(
        when (result.reason) {
            AllocationError.BELOW_MIN -> R.string.arg_pds_allocation_error_value_under_min
            AllocationError.ABOVE_MAX -> R.string.arg_pds_allocation_error_value_above_max
            else -> R.string.arg_pds_allocation_error_value_not_equal_to_required
        }, result.amount, result.label)

    @Test
    fun amountsStayWithinTheirLimitsBesideOneRemainder() {
        val primary = bank("First Harbor", "0", 0, primary = true)
        // Every amount check puts the primary bank, valued "0", ahead of the banks under test.
        fun check(vararg banks: BankListItem) = BankValueUtils.validateSplit(true, listOf(primary, *banks), true, 3)

        // 5 is below the minimum of 10, so the result is BELOW_MIN, shown as "at least $10".
        val below = check(bank("Riverbend", "5", 1, min = "10"))
        assertEquals(AllocationError.BELOW_MIN, below.reason)
        assertEquals("The value for Riverbend must be at least $10.", message(below))
        // 6000.5 is above the maximum of 5000, shown with a thousands separator as "$5,000".
        val above = check(bank("Riverbend", "6000.5", 1, max = "5000"))
        assertEquals("The value for Riverbend must be at most $5,000.", message(above))
        // Equal min and max (12.5) make the value required, so 10 gives NOT_EQUAL_TO_REQUIRED,
        // shown as "$12.50".
        val exact = check(bank("Riverbend", "10", 1, min = "12.5", max = "12.5"))
        assertEquals(AllocationError.NOT_EQUAL_TO_REQUIRED, exact.reason)
        assertEquals("The value for Riverbend must be $12.50.", message(exact))

        assertTrue(check(bank("Riverbend", "100", 1, min = "10", max = "5000")).valid)
        // No bank is primary here, so nothing takes the remainder and the result is NO_REMAINDER.
        val noRemainder = BankValueUtils.validateSplit(true, listOf(bank("Riverbend", "100", 0)), true, 3)
        assertEquals(AllocationError.NO_REMAINDER, noRemainder.reason)
        // Three allocations with a limit of 2 gives MAX_ALLOCATIONS_EXCEEDED.
        val tooMany = BankValueUtils.validateSplit(true, listOf(primary, bank("A", "1", 1), bank("B", "1", 2)), true, 2)
        assertEquals(AllocationError.MAX_ALLOCATIONS_EXCEEDED, tooMany.reason)
    }

    @Test
    fun percentsAddUpToAHundredOrLeaveTheRestToTheRemainder() {
        val split = listOf(bank("A", "60", 0), bank("B", "30", 1))
        // 60 + 30 = 90, short of 100, so the percents do not add up.
        assertEquals(AllocationError.PERCENT_DO_NOT_ADD_UP, BankValueUtils.validateSplit(false, split, false, 3).reason)
        assertTrue(BankValueUtils.validateSplit(false, listOf(bank("A", "60", 0), bank("B", "40", 1)), false, 3).valid)
        // percents with decimals that total 100.00 add up as well
        assertTrue(BankValueUtils.validateSplit(false, listOf(bank("A", "33.33", 0), bank("B", "33.33", 1), bank("C", "33.34", 2)), false, 3).valid)
        // a bank reset to the "remainder" marker takes the rest (100 - 40 = 60)
        assertTrue(BankValueUtils.validateSplit(false, listOf(bank("A", "remainder", 0), bank("B", "40", 1)), false, 3).valid)

        // the remainder's share (100 - 95 = 5) is held to its own minimum
        val remainder = BankValueUtils.validateSplit(false, listOf(bank("A", "0", 0, min = "10", primary = true), bank("B", "95", 1)), true, 3)
        // In percent mode the same minimum message uses a % sign instead of a dollar amount.
        assertEquals("The value for A must be at least 10%.", message(remainder))
    }

    @Test
    fun anAmountIsCutToItsPrecisionAndReachesOnlyTheRowItIsTypedIn() {
        // Precision "0.01" gives 2 decimal places for amounts, and "1" gives 0 for percents.
        val scales = PayDistributionSettings().apply { amountPrecision = "0.01"; percentPrecision = "1" }.scalesOf
        assertEquals(AllocationScales(2, 0), scales)
        val changes = mutableListOf<Pair<String, Int>>()
        val rows = listOf(bank("First Harbor", "0", 0, primary = true), bank("Riverbend", "100", 1), bank("Holiday", "50", 2))
        // The change callback records each value with the row position it was reported for.
        val adapter = BankSplitAdapter(rows, scales, { value, position -> changes += value to position }, true, {}, 3, {})
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0) as BankSplitAdapter.InputViewHolder

        // the holder is recycled from one row to the next
        adapter.onBindViewHolder(holder, 1)
        // Binding the same holder to row 1 and then row 2 recycles it; clearing the changes drops
        // anything reported during binding.
        adapter.onBindViewHolder(holder, 2)
        changes.clear()
        // The third decimal is cut, not rounded: 12.349 becomes 12.34 rather than 12.35.
        holder.textInput.setText("$12.349")

        assertEquals("$12.34", holder.textInput.text.toString())
        // Only row 2 is told of the change, so the listener left from row 1's binding does not
        // fire.
        assertEquals(setOf(2), changes.map { it.second }.toSet())
        assertEquals("12.34", changes.last().first)
    }
}
