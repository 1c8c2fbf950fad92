/*
 * Pairs an integer amount with an integer percent in one immutable value.
 */
package com.belsaro.fragments.PDSSplitBanks

data class AllocationScales(val amount: Int, val percent: Int)
