/*
 * Drives a searchable list of data partners by combining two sources: items found by text, filter
 * and tab search, and items built from the user's accounts. fetchAccounts loads accounts, then
 * requests link items for their data partners into pendingItems, while searchLinkItems fills
 * linkItems. updateSearchResults merges both, lets account-derived entries win duplicates,
 * attaches account status and publishes to searchResults; updateLiveData publishes pendingItems to
 * resultItems. While an account load is in flight the loading flag holds back every search
 * publish, and the held publish runs once loading ends, on success or failure.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.Belsaro
import com.belsaro.adapters.DataPartnersAdapter
import com.belsaro.api.Api
import com.belsaro.api.analytics.AccountStatus
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.model.Account
import com.belsaro.api.model.AccountList
import com.belsaro.api.model.ItemSearchResponse
import com.belsaro.fragments.ListFragment
import com.belsaro.helpers.BiTracker
import com.belsaro.helpers.Event
import com.belsaro.helpers.getCyclicItem
import com.belsaro.helpers.RequestId
import com.belsaro.helpers.TimedSearchTerm
import com.belsaro.helpers.TrackEvents
import java.sql.Timestamp
import kotlin.random.Random

internal typealias ListViewModel = SearchViewModel

internal class SearchViewModel : ViewModel() {
    var searchTerm: String? = null
    var filter: String? = null
    var selectedItem: LinkRequest? = null
    var tab: ListFragment.TabType? = null
    var selectedAccountId: String? = null

    /**
     * Kept so the next fetch can compare each account with its earlier state, and so matchAccounts
     * can copy connection data onto items.
     */
    var accountsResponse: AccountList? = null

    /**
     * Latest search results, possibly with matching pendingItems put in front; null before the
     * first search returns and after reset.
     */
    private var linkItems: List<LinkRequest>? = null
    /**
     * Items built from the accounts' data partners; their account fields are rewritten by
     * matchAccounts on every publish.
     */
    private var pendingItems: List<LinkRequest> = listOf()

    /**
     * True from fetchAccounts until its follow-up link item request ends; while set,
     * updateSearchResults only marks the publish as deferred.
     */
    private var loading = false
    /**
     * Set by reset for one publish so the end of list entry is left out; updateSearchResults
     * clears it when it finishes.
     */
    private var fromReset = false
    private var searchDeferred = false

    private fun postError(error: Throwable) {
        this.errors.value = Event(error)
    }

    val searchResults = MutableLiveData<List<DataPartnersAdapter.PartnerItem>>()
    val resultItems = MutableLiveData<List<DataPartnersAdapter.PartnerItem>>()
    val completed = MutableLiveData<Boolean>()
    val errors = MutableLiveData<Event<Throwable>>()

    fun selectItem(it: LinkRequest) {
        selectedItem = it
    }

    private fun setLinkItems(items: List<LinkRequest>?) {
        this.linkItems = items
    }

    private fun setPendingItems(value: List<LinkRequest>) {
        this.pendingItems = value
    }

    private fun clearLoading() {
        this.loading = false
    }

    /**
     * Runs without a timing term, so a deferred publish never sends the search fetched event.
     */
    private fun republishDeferredSearch() {
        if (this.searchDeferred) {
            this.updateSearchResults(null)
        }
    }

    private fun publishResults(term: TimedSearchTerm?) {
        updateSearchResults(term)
    }

    private fun publishItems() {
        this.updateLiveData()
    }

    fun loadAccounts(onSuccess: ((response: AccountList) -> Unit)?) {
        this.fetchAccounts(onSuccess, false)
    }

    /**
     * initial only decides whether search results are republished after the account items arrive;
     * a deferred search is republished either way.
     */
    fun fetchAccounts(onSuccess: ((response: AccountList) -> Unit)?, initial: Boolean = false) {
        this.loading = true
        Api.instance.getAccounts({ response ->

            if(this.accountsResponse != null) {
                // Each new account is compared with the earlier account of the same id, or with
                // null when it is new, before the stored response is replaced.
                response.results?.forEach { a ->
                    val old = this.accountsResponse?.results?.firstOrNull { a.id == it.id }
                    AccountEventDispatcher.dispatchAccountEvents(a, old)
                }
            }

            this.accountsResponse = response
            this.fetchLinkItemsFromAccounts(initial)
            // Loading is not cleared here; fetchLinkItemsFromAccounts or its error handler clears
            // it.
            onSuccess?.invoke(this.accountsResponse!!)
        },
            { error ->
                this.clearLoading()
                // Without this, a search deferred during the load would never be shown.
                this.republishDeferredSearch()
                this.postError(error)
            })
    }

    fun reset() {
        this.linkItems = null
        this.fromReset = true
        this.updateSearchResults(null)
    }

    fun search(term: String?, filter: String?, tab: ListFragment.TabType) {
        this.searchTerm = term
        this.filter = filter
        this.tab = if(tab == ListFragment.TabType.ALL) null else tab

        // Analytics go out only for a non-blank term; the query runs in both branches.
        if(!term.isNullOrBlank()) {
            Belsaro.instance.publicBi?.let {
                BiTracker.track(
                    "search - term updated",
                    props = mapOf<String, String>(
                        "term" to term,
                        "tab" to tab.string
                    )
                )
            }
            Belsaro.instance.segment?.trackEvent(
                TrackEvents.SEARCH_TERM_UPDATED,
                EventProperties(term = term)
            )
            this.onQueryChanged(filter)
        } else {
            this.onQueryChanged(filter)
        }
    }

    fun clearSearch() {
        // reset publishes an empty list before term and filter are nulled; fromReset keeps the end
        // of list entry out of that publish.
        this.reset()
        this.searchTerm = null
        this.filter = null
    }

    private fun onQueryChanged(it: String?) {
        // With no term and no multiple custom partners, a blank filter leaves nothing to search,
        // so results are cleared instead of requested.
        if ((this.searchTerm.isNullOrBlank() && !Belsaro.instance.isMultipleCustomPartners)) {
            if (it.isNullOrBlank()) {
                // cancel search.
                clearSearch()
                return
            }
        }
        this.searchLinkItems()
    }

    private fun fetchLinkItemsFromAccounts(initial: Boolean) {

        val ids = this.accountsResponse?.results?.mapNotNull { it.dataPartner } ?: listOf()

        // No accounts: an empty pending list is published at once and loading ends without a
        // request.
        if(this.accountsResponse?.results.isNullOrEmpty()) {
            this.loading = false
            this.setPendingItems(listOf())
            publishItems()
            if(!initial) {
                this.updateSearchResults(null)
            }
            this.republishDeferredSearch()
            return
        }
        // Kotlin's remainder keeps the sign, so number lies in -99999..99999; the same value goes
        // to the request and seeds the RequestId that picks each item's hint.
        val number = Random.nextInt() % 100000
        val requestId = RequestId(number).next()
        Api.instance.getLinkItemsFromAccountList(ids, number,
            {
                // Account fields start null and are filled later by matchAccounts.
                val items = it.results?.map { item ->
                    LinkRequest(
                        item,
                        item.hints.getCyclicItem(requestId),
                        null,
                        null,
                        null,
                        null,
                        null
                    )
                } ?: listOf()

                this.setPendingItems(items)
                // Loading is cleared before publishing so the updateSearchResults call below is
                // not deferred again.
                this.clearLoading()
                publishItems()
                // On the initial load only resultItems is refreshed, unless a search was deferred
                // meanwhile.
                if(!initial) {
                    this.updateSearchResults(null)
                }
                this.republishDeferredSearch()
            },{
                this.clearLoading()
                this.republishDeferredSearch()
                this.postError(it)
            })
    }

    /**
     * Matches pendingItems to accounts first, so resultItems carries current account status;
     * completed is set before resultItems changes.
     */
    private fun updateLiveData() {
        this.matchAccounts()
        val list = this.pendingItems.map { item ->
            DataPartnersAdapter.PartnerItem(
                item.accountId,
                item.status,
                item.errorCode,
                item.dataPartner,
                item.partnerHint,
                item.subStatus,
                item.message
            )
        }
        completed.value = true
        this.resultItems.value = list
    }

    private fun removeDuplicates() {
        // Keeps the first item for each partner id, so list order decides which duplicate
        // survives.
        this.linkItems = this.linkItems?.distinctBy { it.dataPartner.id }
    }

    /**
     * Each account matches at most one item because it is removed after a match: two accounts and
     * three pending items for partner P give the first two items one account each in list order,
     * and the third gets none. status, errorCode and accountId are cleared first so unmatched
     * items lose stale values, while subStatus keeps its old value.
     */
    private fun matchAccounts() {
        var accounts = ArrayList<Account>()
        this.accountsResponse?.results?.let { accounts.addAll(it) }
         this.pendingItems.forEach {
             it.accountId = null
             it.errorCode = null
             it.status = null
        }
        this.pendingItems.forEach { li ->
            if(accounts.isNotEmpty()) {
                accounts.firstOrNull {
                    it.dataPartner == li.dataPartner.id
                }?.let{
                    li.status = it.connection?.status
                    li.errorCode = it.connection?.errorCode
                    li.accountId = it.id
                    li.subStatus = it.payDistribution?.status
                    accounts.remove(it)
                }
            }
        }
    }

    private fun updateSearchResults(originalTerm: TimedSearchTerm?) {
        if(this.loading) {
            this.searchDeferred = true
            return
        }
        this.searchDeferred = false

        // pending items that are also in the results are put in front, so duplicates resolve to them
        linkItems.let {
            // Only pending items whose partner already appears in the results are added; pending
            // partners the search did not return are left out.
            if(!it.isNullOrEmpty() && pendingItems.isNotEmpty()) {
                val pendingAdditionalItems = pendingItems.filter { item ->
                    it.any{ it.dataPartner.id == item.dataPartner.id }
                }

                if(pendingAdditionalItems.isNotEmpty()) {
                    this.linkItems = pendingAdditionalItems.plus(it)
                }
            }
        }


        this.removeDuplicates()
        // Only pendingItems are matched, so results carry account data only where a pending item
        // won the deduplication.
        this.matchAccounts()

        val linkItems = this.linkItems?.map { item ->
            DataPartnersAdapter.PartnerItem(
                item.accountId,
                item.status,
                item.errorCode,
                item.dataPartner,
                item.partnerHint,
                item.subStatus,
                item.message,
            )
        }

        var items = if (linkItems != null) {
            val booksCount =  linkItems.count{ it.status != null }
            // Each item with an account status adds one slot beyond 15: with 3 such items, the
            // first 18 are shown.
            val loadCount = 15 + booksCount

            linkItems.take(loadCount)
        } else {
            listOf()
        }

        // end of list button
        if(Belsaro.instance.config.onCantFindLinkItemClicked != null && !this.fromReset) {
            // With no term and no items, nothing is shown, not even the extra entry.
            if (this.searchTerm != null || items.isNotEmpty()) {
                val isList = filter != null
                // Extra entry built from an item of empty strings and empty collections; isList
                // records whether a filter is active.
                val item = DataPartnersAdapter.PartnerItem(
                    null, null, null, ItemSearchResponse.Item(
                        "",
                        "",
                        "",
                        "",
                        "",
                        mapOf(),
                        listOf()
                    ), null, true, isList, null, null
                )
                val with = items + item
                items = with

            } else {
                items = listOf()
            }
        }

        this.searchResults.value = items

        if(originalTerm != null) {
            Belsaro.instance.segment?.let { segment ->
                val end = Timestamp(System.currentTimeMillis())
                // Milliseconds from the moment searchLinkItems started the search to this publish.
                val time = end.time - originalTerm.timestamp.time
                val searchItems = toSearchItems(this.searchResults.value)
                segment.trackEvent(
                    TrackEvents.SEARCH_FETCHED,
                    EventProperties(
                        linkItems = searchItems,
                        term = this.searchTerm,
                        loadingTime = time
                    )
                )
            }
        }
        // Only the first completed publish after reset skips the extra entry; a deferred call
        // returns earlier and leaves the flag set.
        this.fromReset = false
    }

    fun searchLinkItems() {
        // The timestamp is taken before the request so the fetched event covers the whole round
        // trip.
        val originalTerm = if (this.searchTerm.isNullOrBlank()) null else TimedSearchTerm(this.searchTerm!!, Timestamp(System.currentTimeMillis()))

        val number = Random.nextInt() % 100000
        val requestId = RequestId(number).next()
        Api.instance.getLinkItemsList(
            Belsaro.instance.config.linkItems,
            15,
            filter,
            this.searchTerm, this.tab, number,
            {
                val items = (it.results ?: listOf()).map { item ->
                    LinkRequest(
                        item,
                        item.hints.getCyclicItem(requestId),
                        null,
                        null,
                        null,
                        null,
                        null
                    )
                }

                this.setLinkItems(items)
                publishResults(originalTerm)

            },
            {
                // On error only an event is posted; linkItems and searchResults keep their earlier
                // values.
                this.postError(it)
            }
        )
    }

    private companion object {
        /**
         * Entries whose partner id is null or blank are dropped after mapping.
         */
        fun toSearchItems(items: List<DataPartnersAdapter.PartnerItem>?): List<AccountStatus>? {
            return items?.map {
              AccountStatus(it.dataPartner.id, code = it.errorCode, status = it.status?.string, accountId = it.accountId)
            }?.filter { !it.id.isNullOrBlank() }
        }
    }
}
