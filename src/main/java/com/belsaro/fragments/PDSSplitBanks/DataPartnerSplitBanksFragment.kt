package com.belsaro.fragments.PDSSplitBanks

import android.content.DialogInterface
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.adapters.RemovedBankAdapter
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.model.BankAccount
import com.belsaro.helpers.TrackEvents
import com.belsaro.helpers.UserEvent

class DataPartnerSplitBanksFragment : Fragment() {

    inner class BackClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            requireActivity().onBackPressed()
        }
    }


    inner class EditModeOffListener : View.OnClickListener {
        override fun onClick(view: View?) {
            onAllocationTypeChosen(false)
        }

    }

    inner class EditModeOnListener : View.OnClickListener {
        override fun onClick(view: View?) {
            onAllocationTypeChosen(true)
        }
    }


    class FocusLostListener(
        private val fragment: DataPartnerSplitBanksFragment,
        private val anchorView: View
    ) : View.OnFocusChangeListener {
        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            // Only losing focus triggers validation, so values typed in a field are not rewritten
            // while it is being edited.
            if (!hasFocus) {
                // Just lost focus, validate current state
                fragment.hideKeyboard(anchorView)
                // validate returns the bank values that are stored back, using the current mode,
                // the split remainder flag and the suggested index.
                fragment.setBankValues(
                    validate(
                        amountMode = fragment.isAmountMode(),
                        bankValues = fragment.getBankValues(),
                        useSplitRemainderAsPercent = fragment.getSplitRemainderFlag(),
                        suggestedIndex = fragment.getSuggestedDistribution().suggestedIndex
                    )
                )
                fragment.refreshErrorMessage()
            }
        }
    }


    inner class AddBankClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            onAddBankClick()
        }
    }


    inner class SaveClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            onSaveAllocationClick()
        }
    }


    class EditClickHandler(
        private val fragment: DataPartnerSplitBanksFragment
    ) : Function1<Int, Unit> {
        override fun invoke(position: Int) {
            fragment.onEditClick(position)
        }


    }


    class PrimaryClickHandler(
        private val fragment: DataPartnerSplitBanksFragment
    ) : Function1<Int, Unit> {
        override fun invoke(position: Int) {
            fragment.onPrimaryClick(position)
        }
    }


    class RemoveDialogHandler(
        private val fragment: DataPartnerSplitBanksFragment
    ) : Function1<Int, Unit> {
        override fun invoke(position: Int) {
            fragment.removeDialog(position)
        }

    }


    class RemoveOptionDialogListener(
        private val fragment: DataPartnerSplitBanksFragment,
        private val position: Int
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            fragment.view?.clearFocus()

            val selectedBankPosition = position
            // The entry must still be in the bank values at this position, or the non-null
            // assertion throws.
            val targetEntry = fragment.getBankValues().firstOrNull { it.position == selectedBankPosition }!!
            // Entries with the "user-created-id" allocation id never go to the removed list, so
            // they cannot be restored later.
            if (targetEntry.allocation.id != "user-created-id") {
                val restoredBanks = restoreBank(
                    fragment.getRemovedBanks(),
                    targetEntry,
                    fragment.isAmountMode()
                )
                fragment.setRemovedBanks(restoredBanks)
            }
            // The removed-bank list is updated first because it reads the entry before
            // removeBankAt drops it from the bank values.
            val remainingBanks = removeBankAt(selectedBankPosition, fragment.getBankValues())
            fragment.setBankValues(remainingBanks)
            // A new adapter is built over the current removed list and attached to the list view,
            // so the view never keeps the old list.
            fragment.setRemovedBankAdapter(
                RemovedBankAdapter(fragment.getRemovedBanks(), RemovedOptionsClickHandler(fragment), CanRestoreBankProvider(fragment))
            )
            fragment.getRemovedBankList()?.apply {
                adapter = fragment.getRemovedBankAdapter()
            }
            fragment.getRemovedBankAdapter()?.notifyDataSetChanged()
            // The bottom divider is shown once any bank has been removed.
            fragment.requireView().findViewById<View>(R.id.dividerBottom).visibility = View.VISIBLE
            fragment.refreshAddBankButton()


            val model = fragment.getPdModel()
            val amountMode = fragment.isAmountMode()

            // Amount mode edits selectedBanks and removedBanks, and percent mode edits the pending
            // lists, so the two modes keep separate state.
            if (amountMode) {
                model.selectedBanks?.firstOrNull { it.position == selectedBankPosition }?.run {
                    // The model receives copies so later edits in the fragment do not change the
                    // stored entries.
                    model.selectedBanks = removeBankAt(selectedBankPosition, model.selectedBanks?.toMutableList()!!).map { it.copy() }
                    if (allocation.id != "user-created-id") {
                        // restoreBank is given the opposite of amountMode here, while the
                        // fragment's own removed list above gets amountMode itself.
                        model.removedBanks = model.removedBanks.toMutableList().let { restoreBank(it, this, !amountMode) }.map { it.copy() }
                    }
                }
            } else {
                model.pendingSelectedBanks?.firstOrNull { it.position == selectedBankPosition }?.run {
                    model.pendingSelectedBanks = removeBankAt(selectedBankPosition, model.pendingSelectedBanks?.toMutableList()!!).map { it.copy() }
                    if (allocation.id != "user-created-id") {
                        model.pendingRemovedBanks = model.pendingRemovedBanks.toMutableList().let { restoreBank(it, this, !amountMode) }.map { it.copy() }
                    }
                }
            }

            val userEvent: UserEvent? = Belsaro.instance.segment
            userEvent?.trackEvent(
                TrackEvents.PICK_ALLOCATION_ACTION,
                EventProperties(
                    accountId = fragment.getAppModel().account.value?.id,
                    allowAddBank = false,
                    linkItem = fragment.getAppModel().linkRequest.value?.dataPartner?.id,
                    button = "remove"
                )
            )


            // Rows from the removed position to the end are redrawn because every later row shifts
            // up by one.
            fragment.getBankInputAdapter()?.notifyItemRangeChanged(
                selectedBankPosition,
                fragment.getBankValues().size
            )
            // The remainder is refreshed later, not at once, so it is computed after the adapter
            // has handled the changes.
            fragment.refreshRemainderLater()
            fragment.recomputeErrorState()
        }

        class RemovedOptionsClickHandler(
            private val fragment: DataPartnerSplitBanksFragment
        ) : Function1<Int, Unit> {
            override fun invoke(position: Int) {
                fragment.onRemovedOptionsClick(position)
            }
        }
        class CanRestoreBankProvider(
            private val fragment: DataPartnerSplitBanksFragment
        ) : Function0<Boolean> {
            override fun invoke(): Boolean {
                return fragment.canRestoreBank()
            }
        }

    }



    class RestoreClickHandler(
        private val fragment: DataPartnerSplitBanksFragment
    ) : Function1<Int, Unit> {
        override fun invoke(position: Int) {
            fragment.onRestoreClick(position)
        }
    }


    /**
     * Redraws one row, and a second row when otherPosition is not null.
     */
    class NotifyItemsRunnable(
        private val fragment: DataPartnerSplitBanksFragment,
        private val position: Int,
        private val otherPosition: Int?
    ) : Runnable {
        override fun run() {
            fragment.getBankInputAdapter()?.notifyItemChanged(position)
            if (otherPosition != null) {
                fragment.getBankInputAdapter()?.notifyItemChanged(otherPosition)
            }
        }
    }


    object CancelDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }


    inner class DataObserver : Observer<BankAccount> {
        override fun onChanged(value: BankAccount?) {
            // Null emissions are ignored, so onBankAdded only receives a real account.
            if (value == null) return

            onBankAdded(value)
        }
    }
}
