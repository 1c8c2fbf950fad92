/*
 * Keeps login-form state in a ViewModel: typed field values, options grouped by category, and a
 * query string.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.ViewModel
import com.belsaro.adapters.ImageListAdapter

/**
 * Alias only; both names refer to one class.
 */
typealias AuthorisationListModel = LoginFormViewModel

/**
 * Held state outlives configuration changes as a ViewModel; all three members are replaceable
 * vars.
 */
class LoginFormViewModel: ViewModel () {
    var fieldValues: MutableMap<String, String>? = mutableMapOf()
    /**
     * Two-level map: outer key picks an inner map of options.
     */
    var resultsByCategory: MutableMap<String, MutableMap<String, ImageListAdapter.AuthFieldOption?>>? = mutableMapOf()
    var query: String? = ""
}
