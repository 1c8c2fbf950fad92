/*
 * Item search success callback that takes no action on the response.
 */
package com.belsaro.viewmodel

import com.belsaro.api.model.ItemSearchResponse

object PdConfigValidator : (ItemSearchResponse) -> Unit {
  override fun invoke(response: ItemSearchResponse) {}
}
