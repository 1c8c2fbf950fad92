/*
 * Keeps item-picking screen state in a ViewModel: the item list, the selected item as LiveData,
 * and the last query and category.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.adapters.ImageListAdapter

typealias ImageListViewModel = ItemSelectionViewModel

class ItemSelectionViewModel: ViewModel() {
    /**
     * The provided list of items
     */
    var items: MutableList<ImageListAdapter.AuthFieldOption>? = null

    /**
     * The selected item
     */
    var selectedItem: MutableLiveData<ImageListAdapter.AuthFieldOption> = MutableLiveData<ImageListAdapter.AuthFieldOption>()

    /**
     * The last query.
     */
    var query: String? = null
    var selectedCategory: String? = null

    fun provideItems(providedList: MutableList<ImageListAdapter.AuthFieldOption>) {
        // Stores a fresh copy, so later edits to the caller's list leave items unchanged.
        items = providedList.toMutableList()
    }

    fun reset() {
        items = null
        // Replaces the LiveData object instead of clearing its value, so observers of the old
        // instance must re-observe.
        selectedItem = MutableLiveData<ImageListAdapter.AuthFieldOption>()
        query = null
        selectedCategory = null
    }
}
