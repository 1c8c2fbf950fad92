/*
 * A Runnable that, when run, tells the adapter the item at its stored position changed.
 */
package com.belsaro.fragments.PDSSplitBanks

import com.belsaro.adapters.BankSplitAdapter

internal class NotifyItemRunnable(private val adapter: BankSplitAdapter, private val position: Int) : Runnable {
    override fun run() {
        adapter.notifyItemChanged(position)
    }
}
