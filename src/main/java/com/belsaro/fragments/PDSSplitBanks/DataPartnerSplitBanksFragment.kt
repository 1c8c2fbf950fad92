/*
 * Lets the user split pay among bank accounts in amount or percent mode, starting from the
 * account's suggested pay distribution and ending by submitting the chosen allocations.
 * onViewCreated reads that distribution, builds the active and removed row lists and hands them to
 * two RecyclerView adapters. Row callbacks then edit values, mark the primary (remainder) bank,
 * remove, restore or edit banks, and revalidate through BankValueUtils.validateSplit. The fragment
 * owns bankValues and removedBanks, while the activity-scoped SplitBanksViewModel keeps one copy
 * of both lists per mode: the pending lists are read in amount mode and the plain ones in percent
 * mode. Switching mode stores the current lists and reloads the other mode's copy, and add,
 * restore, remove and edit also change the other mode's copy directly. Confirm validates, builds a
 * PayDistributionRequest and navigates to the connecting screen.
 */
package com.belsaro.fragments.PDSSplitBanks

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.adapters.BankSplitAdapter
import com.belsaro.adapters.RemovedBankAdapter
import com.belsaro.api.analytics.Allocation
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.analytics.PayDistributionRequest
import com.belsaro.api.model.BankAccount
import com.belsaro.api.model.PayAllocation
import com.belsaro.api.model.PayDistributionSettings
import com.belsaro.components.ActionSheetItem
import com.belsaro.components.ModalBottomSheet
import com.belsaro.helpers.AnalyticsTracker
import com.belsaro.helpers.BackPressHandler
import com.belsaro.helpers.BiTracker
import com.belsaro.helpers.NavigationHelper
import com.belsaro.helpers.SafeGridLayoutManager
import com.belsaro.helpers.ScreenEvents
import com.belsaro.helpers.ScrollShadowController
import com.belsaro.helpers.TrackEvents
import com.belsaro.helpers.DisplayUtils
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.FilterViewModel
import com.belsaro.viewmodel.FlagsViewModel
import com.belsaro.viewmodel.LinkViewModel
import com.belsaro.viewmodel.SplitBanksViewModel
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Implements BackPressHandler; the toolbar back area also calls handleBackPress.
 */
class DataPartnerSplitBanksFragment : Fragment(), BackPressHandler {
    private var bankInputRecycler: RecyclerView? = null
    private var removedBankRecycler: RecyclerView? = null
    /**
     * reloadBankLists replaces these adapters with new instances, so read the fields again instead
     * of keeping an earlier reference.
     */
    private var bankInputAdapter: BankSplitAdapter? = null
    private var removedBankAdapter: RemovedBankAdapter? = null
    /**
     * Set from the account in onViewCreated and read by most methods below, so none of them may
     * run before that.
     */
    private lateinit var suggestedPayDistribution: PayDistributionSettings

    /**
     * True for amount mode and false for percent. It is picked from the defaults only on first
     * creation, and after that only switchAllocationType changes it.
     */
    private var isAmountMode: Boolean = true
    /**
     * True when the first allocation has both amount and percent details; otherwise the two mode
     * buttons are hidden.
     */
    private var isSwitchable: Boolean = true
    /**
     * Falls back to 20 when maxAllocations is missing, while canAddBank and canRestoreBank fall
     * back to 100. It is passed to the adapter and caps submission in confirmAllocation.
     */
    private var maxBanks: Int = 20
    /**
     * True only until the end of the first onViewCreated. While it is true, refreshAllocationList
     * stores nothing, switchAllocationType does not skip an unchanged mode, and the mode is chosen
     * from the defaults.
     */
    private var initialSetupComplete: Boolean = true
    /**
     * Set just before submitting in confirmAllocation so a second tap does not submit again; reset
     * to false on each view creation.
     */
    private var minimumFundsWarningShown: Boolean = false

    /**
     * Name of the data partner from the current step, or empty when there is none.
     */
    private var splitEntity: String = ""
    /**
     * percentRemainderRequired from the distribution, passed to every validateSplit call.
     */
    private var showRemainder: Boolean? = null
    /**
     * Whether the error label is showing. showErrorMessage and clearErrorMessage set it, and
     * confirmAllocation reads it to pick the analytics error text.
     */
    private var errorPresent: Boolean = false
    private lateinit var accountModel: AccountViewModel
    private lateinit var appModel: LinkViewModel
    private lateinit var pdModel: SplitBanksViewModel
    private lateinit var actionSheetModel: FilterViewModel
    private lateinit var animationModel: FlagsViewModel

    /**
     * Active rows. Callbacks look them up by their position field rather than by list index, and
     * the loops below expect positions to run from 0 to size minus 1 without gaps. The list is
     * replaced wholesale by reloadBankLists and by the remove, restore and edit paths.
     */
    private var bankValues: MutableList<BankListItem> = mutableListOf()
    /**
     * Rows the user removed, or that a calculated suggestion put past the allocation limit; these
     * can be restored.
     */
    private var removedBanks: MutableList<BankListItem> = mutableListOf()

    /**
     * Last validateSplit result, rendered by showAllocationError; null, or a null reason, clears
     * the error.
     */
    private var baseState: BankSplitResult? = null

    private var scrollController: ScrollShadowController? = null

    /**
     * One row of either list. value holds the typed number as text ("0" for a remainder row),
     * position is the row's place in its list and is how callbacks find it, and allocation is the
     * PayAllocation sent back on confirm. isPrimary marks the bank that takes the remainder,
     * primaryValue is the percent left for it as computed by updateRemainderValue, and isUnfilled
     * flags rows first shown as not filled, cleared on the first edit.
     */
    data class BankListItem(
        val bankName: String,
        var value: String,
        var position: Int,
        val allocation: PayAllocation,
        var isPrimary: Boolean = false,
        var primaryValue: Float? = null,
        var isUnfilled: Boolean? = null,
    )

    /**
     * Reasons a split can fail, read from baseState.reason. showAllocationError maps each one to a
     * message, and the two percent reasons share one text.
     */
    enum class AllocationError {
        NO_REMAINDER,
        PERCENT_DO_NOT_ADD_UP,
        BELOW_MIN,
        ABOVE_MAX,
        NOT_EQUAL_TO_REQUIRED,
        MORE_THAN_ONE_REMAINDER,
        FIRST_BANK_REMAINDER,
        PERCENT_REMAINDER_NOT_100,
        DISTRIBUTION_UNDEFINED,
        MAX_ALLOCATIONS_EXCEEDED
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.arg_fragment_data_partner_payment_distribution_bank_list, container, false)

    /**
     * Runs on every view creation, including when this screen is shown again. Only the first run
     * picks the mode and builds rows from the suggestion. Later runs keep the current mode and
     * rows, because bankValues is no longer empty and initialSetupComplete is false.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Gives the root a z of 1 so it draws above siblings with a lower z.
        ViewCompat.setTranslationZ(view, 1f);

        val scrollViewConstraintPD = view.findViewById<ConstraintLayout>(R.id.scrollViewConstraintPD)
        // Makes the scroll content at least as tall as the content height DisplayUtils reports,
        // even when there are few rows.
        scrollViewConstraintPD.minHeight = DisplayUtils.getContentHeight(requireActivity(), requireContext())

        // These are activity-scoped, so their state is shared with other fragments of the same
        // activity.
        accountModel = ViewModelProvider(requireActivity())[AccountViewModel::class.java]
        actionSheetModel = ViewModelProvider(requireActivity())[FilterViewModel::class.java]
        appModel = ViewModelProvider(requireActivity())[LinkViewModel::class.java]
        animationModel = ViewModelProvider(requireActivity())[FlagsViewModel::class.java]
        pdModel = ViewModelProvider(requireActivity())[SplitBanksViewModel::class.java]

        splitEntity = appModel.step.value?.dataPartner?.name ?: ""
        // The account must already carry a suggested distribution; the !! throws otherwise.
        suggestedPayDistribution = accountModel.accountLiveData.value?.suggestedPayDistribution!!
        
        maxBanks = suggestedPayDistribution.maxAllocations ?: 20

        // Only the first allocation is checked; getSplitMode applies the same test.
        isSwitchable = suggestedPayDistribution.allocations?.get(0)?.amountDetails != null && suggestedPayDistribution.allocations?.get(0)?.percentDetails != null

        // Amount mode follows defaultAllocationType when both modes exist, and otherwise follows
        // whichever details the first allocation has; percent-only details give percent mode.
        if(initialSetupComplete) {
            if (isSwitchable) {
                isAmountMode = suggestedPayDistribution.defaultAllocationType == "amount"
            } else {
                isAmountMode = suggestedPayDistribution.allocations?.get(0)?.amountDetails != null
            }
        }

        showRemainder = suggestedPayDistribution.percentRemainderRequired

        // Cleared on every creation so that coming back to this screen allows another submit.
        minimumFundsWarningShown = false

        val toolbarBackHolder = view.findViewById<ConstraintLayout>(R.id.toolbarBackHolder)
        toolbarBackHolder.setOnClickListener { handleBackPress() }

        val confirmButton = view.findViewById<Button>(R.id.pdsConfirm)
        confirmButton.setTextColor(appModel.colorThemes.whiteColor)
        confirmButton.setBackgroundResource(R.drawable.arg_rounded_corners_bg)
        confirmButton.background.setColorFilter(appModel.colorThemes.accentColor, PorterDuff.Mode.SRC_ATOP)
        confirmButton.setOnClickListener { confirmAllocation() }

        val editDollars = view.findViewById<AppCompatImageView>(R.id.ammountButton)
        if (!isSwitchable) {
            editDollars.visibility = View.GONE
        }
        // The buttons get listeners even when hidden; after setup, switchAllocationType ignores a
        // tap on the mode already shown.
        editDollars.setOnClickListener { switchAllocationType(true) }

        val editPercent = view.findViewById<AppCompatImageView>(R.id.percentButton)
        if (!isSwitchable) {
            editPercent.visibility = View.GONE
        }
        editPercent.setOnClickListener { switchAllocationType(false) }

        val button = view.findViewById<Button>(R.id.addBankButton)
        button.setOnClickListener { addBank(false) }

        // Must run before the adapters below are created from bankValues and removedBanks.
        buildInitialBankValues()

        updateAddBankButtonState()

        val divider = view.findViewById<View>(R.id.dividerBottom)
        // The divider is shown here only when removed rows exist.
        if(removedBanks.size > 0) {
            divider.visibility = View.VISIBLE
        } else {
            divider.visibility = View.GONE
        }

        // The adapter calls back into onValueChangedCallback, onOptionsClick and setFocusListener
        // using row positions.
        bankInputAdapter = BankSplitAdapter(
            bankValues,
            suggestedPayDistribution.scalesOf,
            ::onValueChangedCallback,
            isAmountMode,
            ::onOptionsClick,
            maxBanks,
            ::setFocusListener,
        )

        bankInputRecycler = view.findViewById<RecyclerView>(R.id.bankInputList)
        // A one-column grid. Item animations are off so the notifyItemChanged calls made while
        // typing rebind rows without animating.
        bankInputRecycler!!.layoutManager = SafeGridLayoutManager(bankInputRecycler!!.context, 1)
        bankInputRecycler!!.adapter = bankInputAdapter
        bankInputRecycler!!.itemAnimator = null

        removedBankAdapter = RemovedBankAdapter(
            removedBanks,
            ::onRemovedOptionsClick,
            ::canRestoreBank
        )

        removedBankRecycler = view.findViewById<RecyclerView>(R.id.removedBankList)
        removedBankRecycler!!.layoutManager = SafeGridLayoutManager(removedBankRecycler!!.context, 1)
        removedBankRecycler!!.adapter = removedBankAdapter
        removedBankRecycler!!.itemAnimator = null

        // With initialSetupComplete still true this does not return early. It loads the chosen
        // mode's lists from pdModel, replaces the adapter just built and validates.
        switchAllocationType(isAmountMode)

        // A non-null BankAccount posted to sessionLiveData becomes a new row; onBankAdded posts
        // null back after taking it.
        accountModel.sessionLiveData.observe(viewLifecycleOwner, Observer<BankAccount?> { bank ->
            if (bank != null) {
                onBankAdded(bank)
            }
        })

        val synchronizationId = appModel.step.value?.dataPartner?.id
        val itemId = synchronizationId
        val userId = appModel.pluginData.value?.id

        // The screen-open event is sent only when the segment tracker exists; the BI event below
        // is guarded the same way.
        Belsaro.instance.segment?.let {
            val allowAddBank = canAddBank()
            it.trackScreen(ScreenEvents.PD_EDIT_SCREEN_OPENED,
                EventProperties(
                    userId = userId,
                    itemId = itemId,
                    defaultSplit = suggestedPayDistribution.defaultAllocationType,
                    splits = getSplitMode(),
                    allowAddBank = allowAddBank
                )
            )
        }

        if(Belsaro.instance.publicBi != null) {
            BiTracker.track(
                "pd edit - opened",
                itemId,
                userId,
                mapOf(
                    "allowAddBank" to canAddBank(),
                    "defaultSplit" to suggestedPayDistribution.defaultAllocationType,
                    "splits" to getSplitMode()
                )
            )
        }

        // From here on the fragment counts as set up; see the field for what this changes.
        initialSetupComplete = false

        val scrollContainer = view.findViewById<ScrollView>(R.id.scrollContainer)
        val shadowLine = view.findViewById<ConstraintLayout>(R.id.shadowLine)
        scrollController = ScrollShadowController(scrollContainer, shadowLine)

        // When the suggestion was not calculated, rows after the first start unfilled, so
        // validation runs at once to show the error before any edit.
        if(!suggestedPayDistribution.suggestedAllocationsCalculated) {
            baseState = BankValueUtils.validateSplit(isAmountMode, bankValues, showRemainder, suggestedPayDistribution.maxAllocations)
            showAllocationError()
        }
    }

    /**
     * Pops this screen off the navigation stack and reports the press as handled.
     */
    override fun handleBackPress(): Boolean {
        findNavController().popBackStack()
        return true
    }

    /**
     * Reports which modes the first allocation supports ("both", "amount" or "percent"); used only
     * for analytics.
     */
    private fun getSplitMode(): String {
        return if(suggestedPayDistribution.allocations?.get(0)?.amountDetails != null && suggestedPayDistribution.allocations?.get(0)?.percentDetails != null) {
            "both"
        } else {
            if(suggestedPayDistribution.allocations?.get(0)?.amountDetails != null) "amount" else "percent"
        }
    }

    /**
     * Builds rows from the suggested allocations only while bankValues is empty, that is on first
     * creation. It first clears every list in pdModel, then refills both mode copies.
     */
    private fun buildInitialBankValues() {
        val existingBanks = bankValues
        if(existingBanks.isEmpty()) {

            pdModel.selectedBanks = null
            pdModel.pendingSelectedBanks = null
            pdModel.unusedBanks = emptyList()
            pdModel.allBanks = null
            pdModel.removedBanks = emptyList()
            pdModel.pendingRemovedBanks = emptyList()

            val allocations = suggestedPayDistribution.allocations!!.toMutableList()

            allocations.forEachIndexed { i, entry ->
                val name = entry.bankAccount.bankName

                // A missing value for the current mode marks a remainder row, for example an
                // allocation with no amountDetails in amount mode.
                val rawValue = if (isAmountMode) {
                    entry.amountDetails?.value ?: "remainder"
                } else {
                    entry.percentDetails?.value ?: "remainder"
                }

                // Strips ".00", so "250.00" becomes "250" while "12.50" is kept. A remainder row
                // is stored as "0" and marked primary.
                val numericValue = rawValue.replace(".00", "")
                var isPrimaryBankValue = numericValue == "remainder"
                val normalizedValue = if (isPrimaryBankValue) "0" else numericValue

                // If the suggestion was not calculated, every row after the first is flagged
                // unfilled and cannot be primary, so only the first row may start as the remainder
                // bank.
                val showFilledState = if (suggestedPayDistribution.suggestedAllocationsCalculated) {
                    false
                } else {
                    i > 0
                }

                isPrimaryBankValue = isPrimaryBankValue && !showFilledState

                // Here a missing maxAllocations means 100, as it does in canAddBank.
                val maxAllocationsValue = suggestedPayDistribution.maxAllocations ?: 100

                // Rows past the limit, or flagged removed, go to removedBanks only for a
                // calculated suggestion. With a limit of 3 and five allocations, rows 3 and 4
                // become removed rows 0 and 1; for an uncalculated suggestion they stay active.
                if(i >= maxAllocationsValue || entry.isRemoved == true) {
                    if(suggestedPayDistribution.suggestedAllocationsCalculated) {
                        val item = BankListItem(name, normalizedValue, removedBanks.size, entry)
                        removedBanks.add(removedBanks.size, item)
                        return@forEachIndexed
                    }
                }

                val item =
                    BankListItem(name, normalizedValue, bankValues.size, entry, isPrimaryBankValue, null, showFilledState)
                bankValues.add(bankValues.size, item)
            }

            // Seeds both mode copies from the same rows: the false result goes to setBankChanges
            // and the true one to setPendingBankChanges.
            pdModel.setBankChanges(BankValueUtils.resetBankValues(bankValues, false, suggestedPayDistribution), BankValueUtils.resetBankValues(removedBanks, false, suggestedPayDistribution))
            pdModel.setPendingBankChanges(BankValueUtils.resetBankValues(bankValues, true, suggestedPayDistribution), BankValueUtils.resetBankValues(removedBanks, true, suggestedPayDistribution))
        }

    }

    /**
     * A missing maxAllocations counts as 100.
     */
    private fun canAddBank(): Boolean =
        suggestedPayDistribution.allowAddAllocation == true && (suggestedPayDistribution.maxAllocations ?: 100) > bankValues.size

    /**
     * Unlike canAddBank, restoring ignores allowAddAllocation and only needs room under the limit.
     */
    private fun canRestoreBank(): Boolean = bankValues.size < (suggestedPayDistribution.maxAllocations ?: 100)

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout. This needs a live view,
     * as view!! throws otherwise.
     */
    private fun updateAddBankButtonState() {
        val addBtn = view?.findViewById<Button>(R.id.addBankButton)!!
        addBtn.visibility = if (canAddBank()) View.VISIBLE else View.INVISIBLE
    }

    /**
     * trackEvent is inverted: the click event is sent only when it is false, which is the button
     * tap, while onEditBank passes true. Either way the add-bank screen opens.
     */
    private fun addBank(trackEvent: Boolean) {
        if(!trackEvent) {
            val synchronizationId = appModel.step.value?.dataPartner?.id
            val itemId = synchronizationId
            val userId = appModel.pluginData.value?.id

            Belsaro.instance.segment?.let {
                it.trackEvent(TrackEvents.ADD_BANK_CLICKED,
                    EventProperties(
                        userId = userId,
                        itemId = itemId
                    )
                )
            }
        }

        NavigationHelper.navigateSlide(findNavController(), R.id.dataPartnerAddBankFragment, null)
    }

    private fun hasPrimaryBank(): Boolean {
        return findPrimaryBank() != null
    }

    /**
     * Returns the first row flagged primary, or null when no row is.
     */
    private fun findPrimaryBank(): BankListItem? {
        return bankValues.find { bankListItem ->
            bankListItem.isPrimary
        }
    }

    /**
     * Called by the adapter for each edited value. It returns early for an unknown position or an
     * unchanged value, so repeated callbacks do nothing; otherwise it stores the text and clears
     * isUnfilled. In percent mode it then rebalances the rows after the edited one when there is
     * no primary bank, or recomputes the primary's share when there is one.
     */
    private fun onValueChangedCallback(newValue: String, position: Int) {
        val bank = bankValues.find { bankListItem ->
            bankListItem.position == position
        } ?: return

        if (bank.value == newValue) return

        bank.value = newValue
        bank.isUnfilled = false

        if (!isAmountMode && !hasPrimaryBank()) {
            val listAdapter = bankInputAdapter!!
            val currentContext = requireContext()
            val bankInputList = view?.findViewById<RecyclerView>(R.id.bankInputList)

            // Banks before the edited one keep their values; what is left of 100% is spread over the banks after it
            var total = 0f
            for (index in 0 until bankValues.size) {
                val currentValue = bankValues.find { it.position == index }?.value
                if (index < position) {
                    // Blank text and "remainder" count as 0; any other text must parse as a
                    // number, or toFloat throws.
                    total += if (!currentValue.isNullOrBlank() && currentValue != "remainder") currentValue.toFloat() else 0f
                }
                if (index == position) {
                    total += if (newValue.isNotBlank() && newValue != "remainder") newValue.toFloat() else 0f
                }
                if (index > position) {
                    // total is not raised by the shares, so every later row gets the same floored
                    // share and the last row absorbs the rounding. With four rows and row 0 edited
                    // to 0: the share is 100 / 3, floored to 33.33, for rows 1 and 2, and row 3
                    // gets 100 - 0 - 33.33 × 2 = 33.34.
                    val remainingBanks = (bankValues.lastIndex - position).toFloat()
                    val share = BigDecimal(((100f - total) / remainingBanks).toString())
                    var rounded = share.setScale(2, RoundingMode.FLOOR)
                    if (index == bankValues.lastIndex) {
                        rounded = BigDecimal("100").subtract(BigDecimal(total.toString())).subtract(rounded.multiply(BigDecimal((remainingBanks - 1).toInt()))).setScale(2, RoundingMode.HALF_UP)
                    }
                    // A row is rewritten only when its text differs, and notified only while the
                    // list is not computing a layout; the new value is kept either way.
                    if (currentValue != rounded.toString()) {
                        bankValues.find { it.position == index }?.value = rounded.toString()
                        val activity = currentContext as Activity
                        if (bankInputList != null && !bankInputList.isComputingLayout) {
                            activity.runOnUiThread { listAdapter.notifyItemChanged(index) }
                        }
                    }
                }
            }
        }

        if(!isAmountMode && hasPrimaryBank()) {
            updateRemainderValue()
        }
    }

    /**
     * Only rows whose allocation says canBeRemoved get the remove option; a missing row counts as
     * not removable.
     */
    private fun isRemovable(position: Int): Boolean {
        val bank = bankValues.find { it.position == position }
        return bank?.allocation?.canBeRemoved == true
    }

    /**
     * Builds the confirm payload. The primary row sends "remainder", a blank value sends "0" and
     * any other value goes as typed, all tagged with the current mode; rows "200", "" and a
     * primary give 200, 0 and remainder.
     */
    private fun buildAllocationArray(): Array<Allocation> {
        val modeKey = if (isAmountMode) "amount" else "percent"

        val list = mutableListOf<Allocation>()

        bankValues.forEach { bank ->
            val allocation = bank.allocation

            // determine the “remainder” vs numeric
            var value = if (bank.isPrimary) "remainder"
            else if (bank.value.isBlank()) "0"
            else bank.value

            list += Allocation(
                allocation.id,
                allocation.bankAccount,
                modeKey,
                value
            )
        }

        return list.toTypedArray()
    }

    /**
     * Returns value bullet characters; a zero or negative count gives an empty string.
     */
    private fun buildBulletMask(value: Int): String {
        var mask = ""
        for (i in 0..<value) {
            mask = mask + "\u2022"
        }
        return mask
    }

    /**
     * Adds the returned bank to the current rows and stores them for the current mode, then adds
     * it to the other mode's copy so switching keeps it. pdModel must already hold that copy, as
     * !! throws otherwise. reloadBankLists then reloads the current mode's lists from pdModel and
     * revalidates.
     */
    private fun onBankAdded(bank: BankAccount) {
        bankValues = BankValueUtils.addNewBank(bank, suggestedPayDistribution, bankValues, isAmountMode)

        // Clears the session value once the bank is taken; the observer ignores null.
        accountModel.postSession(null)

        refreshAllocationList(isAmountMode)

        val isPercentMode = !isAmountMode


        if(isAmountMode) {
            pdModel.selectedBanks = BankValueUtils.addNewBank(
                bank,
                suggestedPayDistribution,
                pdModel.selectedBanks!!.toMutableList(),
                isPercentMode
            ).map { it.copy() }
        } else {
            pdModel.pendingSelectedBanks = BankValueUtils.addNewBank(
                bank,
                suggestedPayDistribution,
                pdModel.pendingSelectedBanks!!.toMutableList(),
                isPercentMode
            ).map { it.copy() }
        }

        updateAmountPercentAlpha(isAmountMode)


        reloadBankLists()
    }

    private fun onOptionsClick(position: Int) {

        val options = mutableListOf<ActionSheetItem>()

        // Mark-primary is offered only when BankValueUtils.isBankMovable allows it for this row.
        if (BankValueUtils.isBankMovable(position, bankValues, isAmountMode)) {
            options.add(
                options.size, ActionSheetItem(
                    resources.getString(R.string.arg_mark_primary), { index: Int ->
                        markBankPrimary(index)
                    }, position, false
                )
            )
        }

        // Editing is limited to rows with the "user-created-id" allocation id;
        // RemoveOptionDialogListener drops such rows outright instead of keeping them restorable.
        if(bankValues.find { it.position == position }?.allocation?.id == "user-created-id") {
            options.add(
                options.size, ActionSheetItem(
                    resources.getString(R.string.arg_edit), { index: Int ->
                        onEditBank(index)
                    }, position, false
                )
            )
        }

        if (isRemovable(position)) {
            options.add(
                options.size, ActionSheetItem(
                    resources.getString(R.string.arg_remove), { index: Int ->
                        confirmRemoveBank(index)
                    }, position, true
                )
            )
        }

        // The sheet's options, title and subtitle go through the shared FilterViewModel and are
        // set before the sheet is shown.
        val itemSelectModel = actionSheetModel
        itemSelectModel.items = options

        val bank = bankValues.find { it.position == position }
        val bankName = bank?.bankName.toString()
        itemSelectModel.query = bankName

        val accountNumber = bank?.allocation?.bankAccount?.accountNumber.toString()
        // Masks all but the last four characters: "123456789" shows five bullets followed by
        // "6789".
        val maskedAccountNumber =
            buildBulletMask(accountNumber.length - 4) + accountNumber.substring(
                (accountNumber.length - 4)
            )
        itemSelectModel.label = maskedAccountNumber

        itemSelectModel.loading = false

        ModalBottomSheet().show(
            parentFragmentManager, "TAG"
        )

        val synchronizationId = appModel.step.value?.dataPartner?.id
        val itemId = synchronizationId
        // Falls back to accountId when pluginData has no id.
        val userId = appModel.pluginData.value?.id ?: appModel.accountId.value
        Belsaro.instance.segment?.let {
            it.trackEvent(
                TrackEvents.OPEN_ALLOCATION_ACTIONS,
                EventProperties(userId = userId, itemId = itemId)
            )
        }
    }

    /**
     * Revalidation runs when a field loses focus, not on each keystroke, and the keyboard is
     * hidden at the same time.
     */
    private fun setFocusListener(new: View) {
        new.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(new)
                updateAllocationError()
            }
        }
    }

    /**
     * Restore is the only option and is offered only while canRestoreBank allows it; with no room,
     * the sheet opens with no actions.
     */
    private fun onRemovedOptionsClick(position: Int) {

        val options = mutableListOf<ActionSheetItem>()

        if (canRestoreBank()) {
            options.add(
                options.size, ActionSheetItem(
                    resources.getString(R.string.arg_restore), { index: Int ->
                        onRestoreBank(index)
                    }, position, false
                )
            )
        }

        val itemSelectModel = actionSheetModel
        itemSelectModel.items = options

        val bank = removedBanks.find { it.position == position }
        val bankName = bank?.bankName.toString()
        itemSelectModel.query = bankName

        itemSelectModel.label = resources.getString(R.string.arg_removed_bank_options_subtitle)
        itemSelectModel.loading = false

        ModalBottomSheet().show(
            parentFragmentManager, "TAG"
        )

    }

    /**
     * Callers pass whether the lists hold amount values. True stores them through
     * setPendingBankChanges and false through setBankChanges, matching loadBankValues, which reads
     * the pending copy in amount mode. onBankAdded passes the current mode and
     * switchAllocationType passes the mode being left; nothing is stored during initial setup.
     */
    private fun refreshAllocationList(isPercentMode: Boolean) {
        if(initialSetupComplete) {

        } else if (!isPercentMode) {
            pdModel.setBankChanges(bankValues, removedBanks)
        } else {
            pdModel.setPendingBankChanges(bankValues, removedBanks)
        }
    }

    private fun updateAllocationError() {
        baseState = BankValueUtils.validateSplit(isAmountMode, bankValues, showRemainder, suggestedPayDistribution.maxAllocations)
        showAllocationError()
    }

    /**
     * Amount mode reads the pending copy and percent mode the plain one. Both must be set, as
     * buildInitialBankValues does on first creation.
     */
    private fun loadBankValues(): MutableList<BankListItem> {
        return if (isAmountMode) {
            pdModel.pendingSelectedBanks!!.toMutableList()
        } else {
            pdModel.selectedBanks!!.toMutableList()
        }
    }

    private fun loadRemovedBanks(): MutableList<BankListItem> {
        return if (isAmountMode) {
            pdModel.pendingRemovedBanks.toMutableList()
        } else {
            pdModel.removedBanks.toMutableList()
        }
    }

    /**
     * Replaces both lists with copies from pdModel and builds new adapters for them, so callers
     * store the current lists with refreshAllocationList first. The divider is hidden when nothing
     * is removed but is not shown again here.
     */
    private fun reloadBankLists() {

        bankValues = loadBankValues()
        bankInputAdapter = BankSplitAdapter(
            bankValues,
            suggestedPayDistribution.scalesOf,
            ::onValueChangedCallback,
            isAmountMode,
            ::onOptionsClick,
            maxBanks,
            ::setFocusListener
        )
        bankInputRecycler?.adapter = bankInputAdapter
        bankInputAdapter?.notifyDataSetChanged()

        removedBanks = loadRemovedBanks()
        removedBankAdapter = RemovedBankAdapter(removedBanks, ::onRemovedOptionsClick, ::canRestoreBank)
        removedBankRecycler?.adapter = removedBankAdapter
        removedBankAdapter?.notifyDataSetChanged()

        if(removedBanks.size == 0) {
            val divider = view?.findViewById<View>(R.id.dividerBottom)
            divider?.visibility = View.GONE
        }

        updateAllocationError()
        updateAddBankButtonState()

        updateRemainderValue()
    }

    /**
     * Sets the primary row's primaryValue to 100 minus the other rows' values; with rows of 30 and
     * 25 plus the primary, it becomes 45. Nothing happens without a primary or when the value is
     * unchanged. If the list is mid-layout, it tries again 100 ms later instead of notifying then.
     */
    private fun updateRemainderValue() {
        val primaryBank = findPrimaryBank() ?: return

        val primaryIndex = primaryBank.position

        var total = 0f

        for (index in 0 until bankValues.size) {
            if (index == primaryIndex) continue
            val bank = bankValues.find { bankListItem -> bankListItem.position == index }
            val value = bank?.value
            total += if (!value.isNullOrBlank() && value != "remainder" && !bank?.isPrimary!!) value.toFloat() else 0f
        }

        val remainder = 100f - total
        if(primaryBank.primaryValue != remainder) {
            val bankInputList = view?.findViewById<RecyclerView>(R.id.bankInputList)
            if(bankInputList != null && !bankInputList.isComputingLayout) {
                primaryBank.primaryValue = remainder
                bankInputAdapter?.notifyItemChanged(primaryBank.position)
            } else {
                Handler().postDelayed({
                    updateRemainderValue()
                }, 100)
            }
        }
    }

    /**
     * Moves the primary flag. The old primary is cleared and its value reset to "0"; the new row
     * keeps its typed value, which buildAllocationArray replaces with "remainder". Both rows are
     * rebound on the UI thread, then the remainder and the error are recomputed.
     */
    private fun markBankPrimary(position: Int) {
        val currentPrimary = findPrimaryBank()

        val pos = currentPrimary?.position

        if (currentPrimary != null) {
            currentPrimary.isPrimary = false
            currentPrimary.value = "0"
        }

        val bank = bankValues.find { it.position == position }
        bank?.isPrimary = true
        (context as Activity).runOnUiThread {
            bankInputAdapter?.notifyItemChanged(position)
            if (pos != null) {
                bankInputAdapter?.notifyItemChanged(pos)
            }
        }

        if(!isAmountMode && hasPrimaryBank()) {
            updateRemainderValue()
        }

        updateAllocationError()

        val synchronizationId = appModel.step.value?.dataPartner?.id
        val itemId = synchronizationId
        val userId = appModel.pluginData.value?.id

        Belsaro.instance.segment?.let {
            it.trackEvent(TrackEvents.PICK_ALLOCATION_ACTION,
                EventProperties(
                    userId = userId,
                    itemId = itemId,
                    option = "mark_as_primary"
                )
            )
        }
    }

    /**
     * Moves a removed row back to the active list and out of the removed one. It then does the
     * same in the other mode's copy, finding the row there by the same position and leaving that
     * copy alone if it has no such row. The !! requires the position to exist in removedBanks.
     */
    private fun onRestoreBank(position: Int) {
        val updated = bankValues
        val restoredItem = removedBanks.find { it.position == position }!!

        bankValues = BankValueUtils.restoreBank(updated, restoredItem, isAmountMode)

        removedBanks = BankValueUtils.removeBankAt(position, removedBanks)

        if(removedBanks.size == 0) {
            val divider = view?.findViewById<View>(R.id.dividerBottom)
            divider?.visibility = View.GONE
        }

        // The restored row is appended at the end.
        bankInputAdapter?.notifyItemInserted(bankValues.lastIndex)
        // The removed list is redrawn in full because rows after the restored one change place.
        removedBankAdapter?.notifyDataSetChanged()

        if(isAmountMode) {
            val removedItem = pdModel.removedBanks.find { it.position == position }
            if(removedItem != null) {
                pdModel.selectedBanks = BankValueUtils.restoreBank(pdModel.selectedBanks!!.toMutableList(), removedItem, !isAmountMode).map { it.copy() }
                pdModel.removedBanks = BankValueUtils.removeBankAt(position, pdModel.removedBanks.toMutableList()).map { it.copy() }
            }
        } else {
            val removedItem = pdModel.pendingRemovedBanks.find { it.position == position }
            if(removedItem != null) {
                pdModel.pendingSelectedBanks = BankValueUtils.restoreBank(pdModel.pendingSelectedBanks!!.toMutableList(), removedItem, !isAmountMode).map { it.copy() }
                pdModel.pendingRemovedBanks = BankValueUtils.removeBankAt(position, pdModel.pendingRemovedBanks.toMutableList()).map { it.copy() }
            }
        }

        updateRemainderValue()
        updateAddBankButtonState()


        val synchronizationId = appModel.step.value?.dataPartner?.id
        val itemId = synchronizationId
        val userId = appModel.pluginData.value?.id

        Belsaro.instance.segment?.let {
            it.trackEvent(TrackEvents.PICK_ALLOCATION_ACTION,
                EventProperties(
                    userId = userId,
                    itemId = itemId,
                    option = "restore"
                )
            )
        }
    }

    /**
     * Hands the row's bank account to accountModel.postLink, drops the row here, then opens the
     * add-bank screen without sending the click event.
     */
    private fun onEditBank(position: Int) {
        val previousBankValue = bankValues.find { it.position == position }
        accountModel.postLink(previousBankValue?.allocation?.bankAccount)
        bankValues = BankValueUtils.removeBankAt(position, bankValues)
        // The other mode's store drops the row too, as onBankAdded adds the edited bank to both.
        if (isAmountMode) pdModel.selectedBanks = BankValueUtils.removeBankAt(position, pdModel.selectedBanks!!.toMutableList()).map { it.copy() }
        else pdModel.pendingSelectedBanks = BankValueUtils.removeBankAt(position, pdModel.pendingSelectedBanks!!.toMutableList()).map { it.copy() }
        addBank(true)

        val synchronizationId = appModel.step.value?.dataPartner?.id
        val itemId = synchronizationId
        val userId = appModel.pluginData.value?.id

        Belsaro.instance.segment?.let {
            it.trackEvent(TrackEvents.PICK_ALLOCATION_ACTION,
                EventProperties(
                    userId = userId,
                    itemId = itemId,
                    option = "edit"
                )
            )
        }
    }

    /**
     * Asks before removing; only the positive button acts, through RemoveOptionDialogListener with
     * the row's position.
     */
    private fun confirmRemoveBank(position: Int) {
        val customTitle = TextView(requireActivity())
        customTitle.setPadding(30, 30, 30, 20)
        customTitle.setTextColor(Color.BLACK)
        customTitle.textSize = 18f
        customTitle.text = "Are you sure you want to remove this bank account?"

        val builder = AlertDialog.Builder(requireActivity())
        builder.setCustomTitle(customTitle)
            .setNegativeButton(getString(R.string.arg_cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(getString(R.string.arg_remove), RemoveOptionDialogListener(this, position))
            .show()
    }

    /**
     * Validates, shows any error and logs the tap with the visible error text. Only a valid split
     * with no more rows than maxBanks is submitted, and only once per view creation, because the
     * flag is set before the request goes out.
     */
    private fun confirmAllocation() {
        baseState = BankValueUtils.validateSplit(
            isAmountMode,
            bankValues,
            showRemainder,
            suggestedPayDistribution.maxAllocations
        )

        val isValid = baseState?.valid ?: false

        showAllocationError()

        val synchronizationId = appModel.step.value?.dataPartner?.id
        val itemId = synchronizationId
        val userId = appModel.pluginData.value?.id

        Belsaro.instance.segment?.let {
            it.trackEvent(
                TrackEvents.PD_CONFIRM_CLICK, EventProperties(
                    userId = userId,
                    itemId = itemId,
                    errorMessage = if(errorPresent) requireView().findViewById<TextView>(R.id.errorMessageHolder).text.toString() else null
                )
            )
        }

        if (isValid) {

            if (!minimumFundsWarningShown && bankValues.size <= maxBanks) {
                minimumFundsWarningShown = true
                val id = accountModel.accountLiveData.value?.id
                val config = Belsaro.instance.config
                // Belsaro.instance.config and its payDistributionConfig must both be set, as the
                // !! calls throw otherwise.
                val payDistributionConfig = config!!.payDistributionConfig!!
                val allocations = buildAllocationArray()
                val request = PayDistributionRequest(payDistributionConfig, allocations)

                // id.toString() gives "null" when the account has no id.
                accountModel.submitPaymentDetails(id.toString(), request)

                animationModel.isRefreshing = true

                NavigationHelper.navigateSlide(
                    findNavController(),
                    R.id.dataPartnerConnectingFragment,
                    null
                )
            }
        }
    }

    /**
     * Shows the message for baseState.reason, formatting amount and label into the min, max and
     * required-value texts; a null state or reason hides the label.
     */
    private fun showAllocationError() {
        val baseState = baseState
        val reason = baseState?.reason
        val errorFeedback = requireView().findViewById<TextView>(R.id.errorMessageHolder)
        if(baseState != null && reason != null) {
            when (reason) {
                AllocationError.NO_REMAINDER -> {
                    errorFeedback.text = getString(R.string.arg_pds_allocation_error_no_remainder)
                    showErrorMessage()
                }
                AllocationError.MORE_THAN_ONE_REMAINDER -> {
                    errorFeedback.text =
                        getString(R.string.arg_pds_allocation_error_more_then_one_remainder)
                    showErrorMessage()
                }
                AllocationError.PERCENT_DO_NOT_ADD_UP -> {
                    errorFeedback.text = getString(R.string.arg_pds_allocation_error_percent)
                    showErrorMessage()
                }
                AllocationError.BELOW_MIN -> {
                    errorFeedback.text = getString(
                        R.string.arg_pds_allocation_error_value_under_min,
                        baseState.amount,
                        baseState.label
                    )
                    showErrorMessage()
                }

                AllocationError.ABOVE_MAX -> {
                    errorFeedback.text = getString(
                        R.string.arg_pds_allocation_error_value_above_max,
                        baseState.amount,
                        baseState.label
                    )
                    showErrorMessage()
                }

                AllocationError.NOT_EQUAL_TO_REQUIRED -> {
                    errorFeedback.text = getString(
                        R.string.arg_pds_allocation_error_value_not_equal_to_required,
                        baseState.amount,
                        baseState.label
                    )
                    showErrorMessage()
                }

                AllocationError.FIRST_BANK_REMAINDER -> {
                    errorFeedback.text = getString(R.string.arg_pds_allocation_error_first_remainder)
                    showErrorMessage()
                }

                AllocationError.PERCENT_REMAINDER_NOT_100 -> {
                    errorFeedback.text = getString(R.string.arg_pds_allocation_error_percent)
                    showErrorMessage()
                }

                AllocationError.DISTRIBUTION_UNDEFINED -> {
                    errorFeedback.text = getString(R.string.arg_pds_allocation_error_distribution_undefined)
                    showErrorMessage()
                }

                AllocationError.MAX_ALLOCATIONS_EXCEEDED -> {
                    // Formats the limit and the excess: 7 rows with a limit of 5 give "5" and "2".
                    // This needs maxAllocations set, as !! throws otherwise.
                    errorFeedback.text = getString(R.string.arg_pds_allocation_error_max_exceeded, suggestedPayDistribution.maxAllocations!!.toString(), (bankValues.size - suggestedPayDistribution.maxAllocations!!).toString())
                    showErrorMessage()
                }

            }
        } else {
            clearErrorMessage()
        }
    }

    /**
     * Sends an error-shown event on every call, so each failed revalidation logs again, then shows
     * the label in red at full opacity.
     */
    private fun showErrorMessage() {
        val root = requireView()
        val errorFeedback = root.findViewById<TextView>(R.id.errorMessageHolder)

        Belsaro.instance.segment?.let {
            val errorText = errorFeedback.text.toString()
            val itemId = appModel.step.value?.dataPartner?.id
            val userId = appModel.pluginData.value?.id ?: appModel.accountId.value
            it.trackEvent(
                TrackEvents.PD_ERROR_SHOWN,
                EventProperties(
                    userId = userId,
                    errorText = errorText,
                    itemId = itemId,
                )
            )
        }

        errorFeedback.setTextColor(Color.RED)
        errorFeedback.alpha = 1.0f
        errorFeedback.visibility = View.VISIBLE
        errorPresent = true
    }

    /**
     * Restores the placeholder text and dim styling, hides the label and clears errorPresent.
     */
    private fun clearErrorMessage() {
        val root = requireView()
        val errorFeedback = root.findViewById<TextView>(R.id.errorMessageHolder)
        errorFeedback.text = getString(R.string.arg_pds_allocation_error_placeholder)
        errorFeedback.setTextColor(Color.BLACK)
        errorFeedback.alpha = 0.3f
        errorFeedback.visibility = View.GONE
        errorPresent = false
    }

    /**
     * The active mode's icon is opaque and the other is dimmed to 0.3.
     */
    private fun updateAmountPercentAlpha(isAmountMode: Boolean) {
        val dollarIcon = requireView().findViewById<AppCompatImageView>(R.id.ammountButton)
        dollarIcon.alpha = if (isAmountMode) 1.0f else 0.3f

        val percentIcon = requireView().findViewById<AppCompatImageView>(R.id.percentButton)
        percentIcon.alpha = if (isAmountMode) 0.3f else 1.0f


    }

    /**
     * Once setup is done, it returns early on a tap for the current mode. Otherwise it logs the
     * switch, updates the icons, stores the lists being left and loads the new mode's lists from
     * pdModel.
     */
    private fun switchAllocationType(isAmountMode: Boolean) {
        if (this.isAmountMode == isAmountMode && !initialSetupComplete) return
        this.isAmountMode = isAmountMode

        Belsaro.instance.segment?.let {
            val type = if (isAmountMode) "amount" else "percent"
            val itemId = appModel.step.value?.dataPartner?.id
            val userId = appModel.pluginData.value?.id
            it.trackEvent(
                TrackEvents.SWITCH_ALLOCATION_TYPE_CLICK,
                EventProperties(
                    userId = userId,
                    itemId = itemId,
                    type = type
                )
            )
        }

        updateAmountPercentAlpha(this.isAmountMode)

        refreshAllocationList(!this.isAmountMode)

        reloadBankLists()
    }


    /**
     * Goes through the activity's back handling instead of handleBackPress.
     */
    inner class BackClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            requireActivity().onBackPressed()
        }
    }


    /**
     * Switches to percent mode.
     */
    inner class EditModeOffListener : View.OnClickListener {
        override fun onClick(view: View?) {
            switchAllocationType(false)
        }

    }

    /**
     * Switches to amount mode.
     */
    inner class EditModeOnListener : View.OnClickListener {
        override fun onClick(view: View?) {
            switchAllocationType(true)
        }
    }


    /**
     * Same as the add button tap: logs the click, then opens the add-bank screen.
     */
    inner class AddBankClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            addBank(false)
        }
    }


    /**
     * Same as the confirm button tap.
     */
    inner class SaveClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            confirmAllocation()
        }
    }


    /**
     * Function object that forwards a row position to onEditBank.
     */
    class EditClickHandler(
        private val fragment: DataPartnerSplitBanksFragment
    ) : Function1<Int, Unit> {
        override fun invoke(position: Int) {
            fragment.onEditBank(position)
        }


    }


    /**
     * Forwards a row position to markBankPrimary.
     */
    class PrimaryClickHandler(
        private val fragment: DataPartnerSplitBanksFragment
    ) : Function1<Int, Unit> {
        override fun invoke(position: Int) {
            fragment.markBankPrimary(position)
        }
    }


    /**
     * Forwards a row position to confirmRemoveBank, which asks before removing.
     */
    class RemoveDialogHandler(
        private val fragment: DataPartnerSplitBanksFragment
    ) : Function1<Int, Unit> {
        override fun invoke(position: Int) {
            fragment.confirmRemoveBank(position)
        }

    }


    /**
     * Removes the row at position when the dialog's positive button is pressed.
     */
    class RemoveOptionDialogListener(
        private val fragment: DataPartnerSplitBanksFragment,
        private val position: Int
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Clearing focus first lets the focused field's listener hide the keyboard and
            // validate while the row still exists.
            fragment.view?.clearFocus()

            val selectedBankPosition = position
            val targetEntry = fragment.bankValues.firstOrNull { it.position == selectedBankPosition }!!
            // Rows with the "user-created-id" id are dropped outright. Every other row is added to
            // removedBanks through restoreBank so it can be restored later.
            if (targetEntry.allocation.id != "user-created-id") {
                val restoredBanks = BankValueUtils.restoreBank(
                    fragment.removedBanks,
                    targetEntry,
                    fragment.isAmountMode
                )
                fragment.removedBanks = restoredBanks
            }
            val remainingBanks = BankValueUtils.removeBankAt(selectedBankPosition, fragment.bankValues)
            fragment.bankValues = remainingBanks
            // The removed list gets a new adapter, built with handler objects in place of method
            // references, and the divider is shown.
            fragment.removedBankAdapter =
                RemovedBankAdapter(fragment.removedBanks, RemovedOptionsClickHandler(fragment), CanRestoreBankProvider(fragment))
            fragment.removedBankRecycler?.apply {
                adapter = fragment.removedBankAdapter
            }
            fragment.removedBankAdapter?.notifyDataSetChanged()
            fragment.requireView().findViewById<View>(R.id.dividerBottom).visibility = View.VISIBLE
            fragment.updateAddBankButtonState()


            val model = fragment.pdModel
            val amountMode = fragment.isAmountMode

            // Mirrors the removal in the other mode's copy: amount mode edits the plain lists and
            // percent mode the pending ones. The row is matched by position, and the step is
            // skipped if that copy has no such row; inside run, this and allocation refer to that
            // copy's row.
            if (amountMode) {
                model.selectedBanks?.firstOrNull { it.position == selectedBankPosition }?.run {
                    model.selectedBanks = BankValueUtils.removeBankAt(selectedBankPosition, model.selectedBanks?.toMutableList()!!).map { it.copy() }
                    if (allocation.id != "user-created-id") {
                        model.removedBanks = model.removedBanks.toMutableList().let { BankValueUtils.restoreBank(it, this, !amountMode) }.map { it.copy() }
                    }
                }
            } else {
                model.pendingSelectedBanks?.firstOrNull { it.position == selectedBankPosition }?.run {
                    model.pendingSelectedBanks = BankValueUtils.removeBankAt(selectedBankPosition, model.pendingSelectedBanks?.toMutableList()!!).map { it.copy() }
                    if (allocation.id != "user-created-id") {
                        model.pendingRemovedBanks = model.pendingRemovedBanks.toMutableList().let { BankValueUtils.restoreBank(it, this, !amountMode) }.map { it.copy() }
                    }
                }
            }

            // Logs the removal; allowAddBank is sent as false whatever canAddBank returns.
            val userEvent: AnalyticsTracker? = Belsaro.instance.segment
            userEvent?.trackEvent(
                TrackEvents.PICK_ALLOCATION_ACTION,
                EventProperties(
                    accountId = fragment.appModel.pluginData.value?.id,
                    allowAddBank = false,
                    linkItem = fragment.appModel.step.value?.dataPartner?.id,
                    button = "remove"
                )
            )


            // Rebinds rows from the removed position onward, since the rows after it move up one
            // place. The remainder update is posted so it runs after this rebind.
            fragment.bankInputAdapter?.notifyItemRangeChanged(
                selectedBankPosition,
                fragment.bankValues.size
            )
            fragment.view?.post { fragment.updateRemainderValue() }
            fragment.updateAllocationError()
        }

        /**
         * Forwards a removed row's position to onRemovedOptionsClick for the rebuilt removed-bank
         * adapter.
         */
        class RemovedOptionsClickHandler(
            private val fragment: DataPartnerSplitBanksFragment
        ) : Function1<Int, Unit> {
            override fun invoke(position: Int) {
                fragment.onRemovedOptionsClick(position)
            }
        }
        /**
         * Supplies canRestoreBank to the rebuilt removed-bank adapter.
         */
        class CanRestoreBankProvider(
            private val fragment: DataPartnerSplitBanksFragment
        ) : Function0<Boolean> {
            override fun invoke(): Boolean {
                return fragment.canRestoreBank()
            }
        }

    }



    /**
     * Forwards a removed row's position to onRestoreBank.
     */
    class RestoreClickHandler(
        private val fragment: DataPartnerSplitBanksFragment
    ) : Function1<Int, Unit> {
        override fun invoke(position: Int) {
            fragment.onRestoreBank(position)
        }
    }


    /**
     * Rebinds one row and, if given, a second one; markBankPrimary does the same inline.
     */
    class NotifyItemsRunnable(
        private val fragment: DataPartnerSplitBanksFragment,
        private val position: Int,
        private val otherPosition: Int?
    ) : Runnable {
        override fun run() {
            fragment.bankInputAdapter?.notifyItemChanged(position)
            if (otherPosition != null) {
                fragment.bankInputAdapter?.notifyItemChanged(otherPosition)
            }
        }
    }


    /**
     * Cancels the dialog it is attached to.
     */
    object CancelDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }


    /**
     * Handles values the same way as the sessionLiveData observer in onViewCreated: null is
     * ignored, and any other account is added as a row.
     */
    inner class DataObserver : Observer<BankAccount> {
        override fun onChanged(value: BankAccount?) {
            if (value == null) return

            onBankAdded(value)
        }
    }

    companion object {
        /**
         * Hides the soft keyboard for the window holding the view, passing no flags.
         */
        fun hideKeyboard(view: View) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
