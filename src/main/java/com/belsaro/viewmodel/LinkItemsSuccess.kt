/*
 * Checks an item search response and reports InvalidLinkItemsException when it has no results.
 */
package com.belsaro.viewmodel

import com.belsaro.api.model.ItemSearchResponse
import com.belsaro.helpers.InvalidLinkItemsException

class LinkItemsSuccess(private val viewModel: LinkViewModel) : (ItemSearchResponse) -> Unit {
  override fun invoke(response: ItemSearchResponse) {
    // This is true when results is null or empty, so a non-empty list emits nothing.
    if (response.results?.isEmpty() != false) {
      val error = InvalidLinkItemsException

      LinkViewModel.emitError(viewModel, error)
    }
  }
}
