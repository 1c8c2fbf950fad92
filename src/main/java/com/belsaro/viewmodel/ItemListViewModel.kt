/*
 * Turns an item search response into a deduplicated, capped list of PartnerItem published on
 * itemsResult. ItemsLoadedHandler maps each result to a LinkStep, stores the list as pending and
 * publishes it at once. ItemsErrorHandler wraps failures in an Event on the private errorResult.
 * Publishing does nothing while loaded is true.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.adapters.DataPartnersAdapter.PartnerItem
import com.belsaro.api.model.ItemSearchResponse
import com.belsaro.fragments.ListFragment
import com.belsaro.helpers.Event
import com.belsaro.helpers.getCyclicItem
import java.math.BigInteger

internal class ItemListViewModel : ViewModel() {

    class ItemsLoadedHandler(
        private val viewModel: ItemListViewModel,
        private val flagKey: BigInteger?
    ) : ((ItemSearchResponse) -> Unit) {
        override fun invoke(data: ItemSearchResponse) {
            // Null results become an empty list, so an empty list is still published.
            val items = (data.results ?: listOf()).map {
                // With a null flagKey the hint stays null; otherwise getCyclicItem chooses one of
                // the result's hints using the key.
                LinkStep(
                    it,
                    flagKey?.let { key -> it.hints.getCyclicItem(key) },
                    null,
                    null,
                    null,
                    null,
                    null
                )
            }

            viewModel.setPendingItems(items)
            viewModel.publishItems()
        }
    }

    class ItemsErrorHandler(
        private val viewModel: ItemListViewModel
    ) : ((Throwable) -> Unit) {
        override fun invoke(error: Throwable) {
            viewModel.publishError(error)
        }
    }

    var userId: String? = null
    var sessionId: String? = null

    var listener: ListFragment.TabType? = null

    private var pendingItems: List<LinkStep>? = null
    private var loaded = false

    val itemsResult = MutableLiveData<List<PartnerItem>>()
    private val errorResult = MutableLiveData<Event<Throwable>>()

    private fun setPendingItems(pendingItems: List<LinkStep>?) {
        this.pendingItems = pendingItems
    }

    private fun publishError(throwable: Throwable) {
        errorResult.value = Event(throwable)
    }

    private fun publishItems() {
        if (!loaded) {
            // Keeps the first entry for each data partner id and drops later duplicates before the
            // cap is counted.
            pendingItems = pendingItems?.distinctBy {
                it.dataPartner.id
            }
            val items = pendingItems?.map {
                PartnerItem(
                    it.accountId,
                    it.status,
                    it.errorCode,
                    it.dataPartner,
                    it.partnerHint,
                    it.subStatus,
                    it.message,
                )
            }

            // Show every item with a status plus up to 15 more
            val maxItems = items
                ?.count { it.status != null }
                ?.plus(15)

            // The cap is taken in list order. For example, 20 items with 3 statuses keep the first
            // 18. A null list gives a cap of 0 and publishes an empty list.
            val processedItems = items?.take(maxItems ?: 0)

            itemsResult.value = processedItems ?: listOf()
        }
    }
}
