/*
 * Holds bank item lists for the split banks screen in two tiers, pending and committed, plus lists
 * set directly by callers; both setters store a copy of every passed item rather than the item
 * itself.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.ViewModel
import com.belsaro.fragments.PDSSplitBanks.DataPartnerSplitBanksFragment

class SplitBanksViewModel : ViewModel() {
    var allBanks : List<DataPartnerSplitBanksFragment.BankListItem>? = null
    var selectedBanks : List<DataPartnerSplitBanksFragment.BankListItem>? = null
    var pendingSelectedBanks : List<DataPartnerSplitBanksFragment.BankListItem>? = null
    var pendingRemovedBanks: List<DataPartnerSplitBanksFragment.BankListItem> = listOf()
    var removedBanks: List<DataPartnerSplitBanksFragment.BankListItem> = listOf()
    var unusedBanks: List<DataPartnerSplitBanksFragment.BankListItem> = listOf()

    /**
     * Committed changes. Both lists are rebuilt through copy, so later changes to the caller's
     * lists do not change what is stored here.
     */
    fun setBankChanges(
        list: List<DataPartnerSplitBanksFragment.BankListItem>,
        removedList: List<DataPartnerSplitBanksFragment.BankListItem>
    ) {
        this.selectedBanks = list.map { it.copy() }
        this.removedBanks = removedList.map { it.copy() }
    }

    /**
     * Same copying as setBankChanges, but into the pending pair; the committed selectedBanks and
     * removedBanks are left untouched.
     */
    fun setPendingBankChanges(
        list: List<DataPartnerSplitBanksFragment.BankListItem>,
        removedList: List<DataPartnerSplitBanksFragment.BankListItem>
    ) {
        this.pendingSelectedBanks = list.map { it.copy() }
        this.pendingRemovedBanks = removedList.map { it.copy() }
    }
}
