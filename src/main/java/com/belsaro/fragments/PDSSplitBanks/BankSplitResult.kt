/*
 * Holds one split validation outcome: a validity flag, an optional error reason and two optional
 * strings.
 */
package com.belsaro.fragments.PDSSplitBanks

import com.belsaro.fragments.PDSSplitBanks.DataPartnerSplitBanksFragment.AllocationError

class BankSplitResult(val valid: Boolean, var reason: AllocationError?, val amount: String?, val label: String?)
