/*
 * Holds plain, non-observable action sheet state; ActionSheetModel names the same class.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.ViewModel
import com.belsaro.components.ActionSheetItem

internal typealias ActionSheetModel = FilterViewModel

internal class FilterViewModel : ViewModel() {

    var items: List<ActionSheetItem>? = null
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var onRefresh: () -> Unit
    var query: String = ""
    var label: String = ""
    var loading: Boolean = false
}
