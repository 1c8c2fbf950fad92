/*
 * Checks and edits the in-memory list of bank split rows, in either amount mode or percent mode as
 * chosen by isAmount. validateSplit walks the rows once. It totals the filled values and checks
 * each one against its min and max through MinMaxValueValidation. It then runs its error checks in
 * a fixed order, and the last failing check sets the reason. The editing helpers change the passed
 * list and its items in place and return that same list, keeping each item's position in step with
 * its list index. The sum helpers and isBankMovable look rows up by position, not by list index.
 */
package com.belsaro.fragments.PDSSplitBanks

import com.belsaro.api.model.AllocationDetails
import com.belsaro.api.model.BankAccount
import com.belsaro.api.model.PayAllocation
import com.belsaro.api.model.PayDistributionSettings
import com.belsaro.fragments.PDSSplitBanks.DataPartnerSplitBanksFragment.AllocationError
import com.belsaro.fragments.PDSSplitBanks.DataPartnerSplitBanksFragment.BankListItem
import java.math.BigDecimal

object BankValueUtils {
fun validateSplit(
    isAmount: Boolean,
    bankValueList: List<BankListItem>,
    remainderRequired: Boolean?,
    maxAllocations: Int?,
): BankSplitResult {
    // Sum of the filled rows that are neither "remainder" nor primary; these are the only rows
    // that add to it.
    var valueTotal = BigDecimal.ZERO
    var reason: AllocationError? = null
    var valid = true
    // Reassigned on every remainder row in percent mode, so only the last such row's max decides
    // it.
    var singularRemainderError = false
    // Passed into each validate call and replaced by its result, so the final value reflects every
    // row checked.
    var minMaxError: MinMaxValueValidation? = null
    // Counts every row that reaches the else branch: "remainder", blank or primary rows, not only
    // literal remainders.
    var remSet = 0
    var banksSet = 0
    var remainderFound = false
    var undefinedDistribution = false

    for (item in bankValueList) {
        val allocation = item.allocation

        banksSet++

        if (item.isUnfilled == true) {
            undefinedDistribution = true
        }

        // A primary row falls to the remainder branch even if it holds a number. BigDecimal throws
        // NumberFormatException if value is not numeric text.
        if (item.value != "remainder" && item.value.isNotBlank() && !item.isPrimary) {
            valueTotal = valueTotal.add(BigDecimal(item.value))

            val details =
                if (isAmount) allocation.amountDetails else allocation.percentDetails
            val minValue = details?.minValue
            val maxValue = details?.maxValue

            minMaxError = MinMaxValueValidation.validate(
                value = BigDecimal(item.value),
                min = minValue,
                max = maxValue,
                bankName = item.bankName,
                minMaxError,
                !isAmount,
            )
        } else {
            remSet++

            if (isAmount) {
                // In amount mode a remainder row only marks that one exists and gets no min/max
                // check.
                remainderFound = true
            } else {
                val details = allocation.percentDetails

                // True only when a max string exists and lacks "100". For example, "50" gives
                // true, while "100" or a null max gives false.
                singularRemainderError = details?.maxValue?.contains("100") == false

                val minValue = details?.minValue
                val maxValue = details?.maxValue

                // remainder takes whatever percentage the other non-primary banks leave
                var percent = BigDecimal.valueOf(100)

                // The remainder gets 100 minus the filled non-primary rows. For example, 30 and 20
                // leave 50. This row itself is never subtracted because it fails the same test.
                for (i in bankValueList) {
                    if (!i.isPrimary && i.value.isNotBlank() && i.value != "remainder") {
                        percent =
                            percent.subtract(BigDecimal(i.value))
                    }
                }

                minMaxError = MinMaxValueValidation.validate(
                    value = percent,
                    min = minValue,
                    max = maxValue,
                    bankName = item.bankName,
                    minMaxError,
                    true,
                )
                remainderFound = true
            }
        }
    }

    // A lone remainder row whose max can't reach 100 can't take the whole pay.
    if (remSet == 1 && banksSet == 1 && !isAmount && singularRemainderError) {
        reason = AllocationError.PERCENT_REMAINDER_NOT_100
        valid = false
    }

    if (valueTotal > BigDecimal.valueOf(100) && !isAmount) {
        reason = AllocationError.PERCENT_REMAINDER_NOT_100
        valid = false
    }

    // With exactly one remainder row the filled total need not be 100. Without one, for example,
    // 40 and 60 pass but 40 and 50 fail.
    if (valueTotal.compareTo(BigDecimal.valueOf(100)) != 0 && !isAmount && remSet != 1) {
        reason = AllocationError.PERCENT_DO_NOT_ADD_UP
        valid = false
    }

    // Amount mode always needs a remainder row; percent mode needs one only when remainderRequired
    // is true.
    if ((!remainderFound && isAmount) || (!remainderFound && remainderRequired == true)) {
        reason = AllocationError.NO_REMAINDER
        valid = false
    }

    // Each later check overwrites reason, so MAX_ALLOCATIONS_EXCEEDED beats
    // DISTRIBUTION_UNDEFINED, which beats min/max errors, and so on upward.
    if (minMaxError != null) {
        reason = minMaxError.error
        valid = false
    }

    if (undefinedDistribution) {
        reason = AllocationError.DISTRIBUTION_UNDEFINED
        valid = false
    }

    // A null maxAllocations means no limit; banksSet equals the list size here.
    if (maxAllocations != null && banksSet > maxAllocations) {
        reason = AllocationError.MAX_ALLOCATIONS_EXCEEDED
        valid = false
    }

    // amount and label come from the min/max error alone. They are null when no row breached its
    // bounds, even if another check failed.
    return BankSplitResult(
        valid = valid,
        reason = if (valid) null else reason,
        amount = minMaxError?.bankName,
        label = minMaxError?.valueBreached,
    )
}

/**
 * index must be a valid list index, or the lookup throws. Positions at or above index then shift
 * down one.
 */
fun removeBankAt(index: Int, bankValueList: MutableList<BankListItem>): MutableList<BankListItem> {
    // remove bank from stored list
    bankValueList.remove(bankValueList[index])

    // decrement top level indexes
    return decrementIndexesFrom(index, bankValueList)
}

/* resets primary, adds bank back into list and sets position.
**/
fun restoreBank(
    bankValueList: MutableList<BankListItem>,
    removedBank: BankListItem,
    isAmount: Boolean,
): MutableList<BankListItem> {
    // Null details in the current mode count as not required to be primary.
    val mustBePrimary = if (isAmount) removedBank.allocation.amountDetails?.mustBePrimary == true else removedBank.allocation.percentDetails?.mustBePrimary == true

    if (mustBePrimary) {
        // release previous primary bank
        for (i in bankValueList) {
            // Clears primary on every row so the restored bank ends up the only primary.
            i.isPrimary = false
        }

        // set new primary if must be
        removedBank.isPrimary = true
    } else {
        // When another row is already primary, a restored primary row gives up primary and its
        // value reverts to the mode's min, or "0" if none.
        val mustBePrimaryIdx = bankValueList.firstOrNull {
            it.isPrimary
        }

        if (mustBePrimaryIdx != null && removedBank.isPrimary) {
            removedBank.isPrimary = false
            // reset old preset value
            val details =
                if (isAmount) removedBank.allocation.amountDetails else removedBank.allocation.percentDetails
            removedBank.value = details?.minValue ?: "0"
        }
    }

    // Appended at the end, then given position size - 1 so its position matches its new index.
    bankValueList.add(bankValueList.size, removedBank)

    // update position
    bankValueList[bankValueList.size - 1].position = bankValueList.size - 1

    return bankValueList
}

fun resetBankValues(
    bankValueList: List<BankListItem>,
    isAmount: Boolean,
    suggestedPayDistribution: PayDistributionSettings,
): List<BankListItem> {
    for ((idx, rv) in bankValueList.withIndex()) {
        // If suggestions aren't calculated, every row after the first is emptied and marked
        // unfilled, which makes validateSplit report DISTRIBUTION_UNDEFINED.
        if (!suggestedPayDistribution.suggestedAllocationsCalculated && (idx > 0)) {
            rv.value = ""
            rv.isUnfilled = true
            rv.isPrimary = false
        } else {
            if (isAmount) {
                if (rv.allocation.id == "user-created-id") {
                    // User-added rows take the configured minimum for new banks, or "0".
                    rv.value = suggestedPayDistribution.minNewAmount ?: "0"
                } else {
                    // For example, "250.00" becomes "250"; a null stored value turns the row into
                    // the remainder.
                    rv.value =
                        rv.allocation.amountDetails?.value?.replace(".00", "") ?: "remainder" // remove useless data
                }
            } else {
                if (rv.allocation.id == "user-created-id") {
                    rv.value = suggestedPayDistribution.minNewPercent ?: "0"
                } else {
                    rv.value = rv.allocation.percentDetails?.value?.replace(".00", "") ?: "remainder" // remove useless data
                }
            }
        }
    }

    return bankValueList
}

fun addNewBank(newBank: BankAccount, suggestedPayDistribution: PayDistributionSettings, bankValueList: MutableList<BankListItem>, isAmount: Boolean): MutableList<BankListItem> {
    val minAmount = suggestedPayDistribution.minNewAmount ?: "0"
    val minPercent = suggestedPayDistribution.minNewPercent ?: "0"

    // Becomes primary only in amount mode or when a percent remainder is required, and only if no
    // row is primary yet.
    val primary = (isAmount || suggestedPayDistribution.percentRemainderRequired == true) && (bankValueList.firstOrNull { it.isPrimary } == null)

    // Both amount and percent details are filled, so the row has bounds in either mode. The
    // "user-created-id" id is what resetBankValues checks for.
    val bankItem =
        BankListItem(
            bankName = newBank.bankName,
            position = bankValueList.size,
            allocation = PayAllocation(
                id = "user-created-id",
                bankAccount = newBank,
                amountDetails = AllocationDetails(
                    value = minAmount,
                    minValue = minAmount,
                    maxValue = suggestedPayDistribution.maxNewAmount,
                    canBePrimary = true,
                ),
                percentDetails = AllocationDetails(
                    value = minPercent,
                    minValue = minPercent,
                    maxValue = suggestedPayDistribution.maxNewPercent,
                    canBePrimary = true,
                ),
                isRemoved = false,
                canBeRemoved = true,
            ),
            isPrimary = primary,
            value = if (isAmount) minAmount else minPercent,
        )

    // Its position was set to the old size, which equals its index once appended.
    bankValueList.add(bankValueList.size, bankItem)

    return bankValueList
}

/**
 * Sums every row except the one at position index, skipping blank, "remainder" and primary rows.
 * For example, "100","remainder","50" with index 0 gives 50. toFloat throws on non-numeric text.
 */
fun sumOtherAmounts(index: Int, bankValueList: List<BankListItem>): Float {
    val size = bankValueList.size

    val amount = run {
        var i = 0

        var amount = 0F

        // don't add own amount or invalid values
        while (i < size) {
            if (i != index) {
                // Rows are found by position field; a position with no row adds 0.
                val bank = bankValueList.firstOrNull { it.position == i }
                val value = bank?.value

                amount +=
                    if ((value == null || value.isBlank()) || (value == "remainder") || (bank?.isPrimary == true)
                    ) {
                        0F
                    } else {
                        value.toFloat()
                    }
            }
            i++
        }

        amount
    }

    return amount
}

/**
 * Sums rows at positions below index; unlike sumOtherAmounts, primary rows count. For example,
 * "100","200","remainder" with index 2 gives 300.
 */
fun sumAmountsBefore(index: Int, bankValueList: List<BankListItem>): Float {
    val size = bankValueList.size

    val amount = run {
        var i = 0

        var amount = 0F

        // only add valid values of banks placed before index
        while (i < size) {
            if (i < index) {
                val value = bankValueList.firstOrNull { it.position == i }?.value
                amount +=
                    if ((value == null || value.isBlank()) || (value == "remainder")) {
                        0F
                    } else {
                        value.toFloat()
                    }
            }
            i++
        }

        amount
    }

    return amount
}

// is bank allowed to be moved
fun isBankMovable(index: Int, bankValueList: List<BankListItem>, isAmount: Boolean): Boolean {
    // A missing row fails the canBePrimary check below and returns false.
    val rv = bankValueList.firstOrNull { it.position == index }

    // current bank is primary
    if (rv?.isPrimary == true) {
        return false
    }

    // current bank can't be primary
    if ((if (isAmount) rv?.allocation?.amountDetails?.canBePrimary else rv?.allocation?.percentDetails?.canBePrimary) != true) {
        // A null canBePrimary is treated as false.
        return false
    }

    // current bank can be primary, but another bank must be primary
    if (isAmount) {
        val primary = bankValueList.firstOrNull { bank ->
            bank.allocation.amountDetails?.mustBePrimary == true
        }

        // With no must-be-primary row this is true. If that row sits at position 2, only index 2
        // passes; for example, index 3 gives false.
        return (primary?.position ?: index) == index
    } else {
        val primary = bankValueList.firstOrNull { bank ->
            bank.allocation.percentDetails?.mustBePrimary == true
        }

        return (primary?.position ?: index) == index
    }
}

/**
 * Shifts each position at or above index down one. For example, positions 0,2,3 after removing
 * index 1 become 0,1,2.
 */
private fun decrementIndexesFrom(index: Int, list: MutableList<BankListItem>): MutableList<BankListItem> {
    for (i in list) {
        if (i.position >= index) {
            i.position--
        }
    }

    return list
}
}
