package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.adapters.AuthField

class ItemSelectionViewModel: ViewModel() {
    /**
     * The provided list of items
     */
    var items: MutableList<AuthField.AuthFieldOption>? = null

    /**
     * The selected item
     */
    var selectedItem: MutableLiveData<AuthField.AuthFieldOption> = MutableLiveData<AuthField.AuthFieldOption>()

    /**
     * The last query.
     */
    var query: String? = null
    var selectedCategory: String? = null

    /**
     * Stores a copy, so later edits to the caller's list leave items unchanged.
     */
    fun provideItems(providedList: MutableList<AuthField.AuthFieldOption>) {
        items = providedList.toMutableList()
    }

    fun reset() {
        items = null
        // Swaps in a new LiveData instance; observers of the old one stop receiving values and
        // must re-observe.
        selectedItem = MutableLiveData<AuthField.AuthFieldOption>()
        query = null
        selectedCategory = null
    }
}
