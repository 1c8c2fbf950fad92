/*
 * Stores a plugin config's company name and permissions for the link screens.
 */
package com.belsaro.viewmodel

import com.belsaro.Belsaro
import com.belsaro.api.model.ClientConfig

class PluginSuccessHandler(private val viewModel: LinkViewModel) : (ClientConfig) -> Unit {
  override fun invoke(resp: ClientConfig) {
    // A missing name is stored as "". The LiveData then reads config.companyName, not this
    // default.
    Belsaro.instance.config.defaultCompanyName = resp.companyName ?: ""
    viewModel.companyName.value = Belsaro.instance.config.companyName
    viewModel.categories.value = resp.permissions
  }
}
