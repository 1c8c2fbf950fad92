/*
 * Merges a customization response into the global config. It stores the response on the view
 * model, then fills each listed setting from the response body only where the config source left
 * that setting unset. The callback runs after all of this.
 */
package com.belsaro.viewmodel

import com.belsaro.Belsaro
import com.belsaro.api.model.ConfigResponse

class SdkCustomizationSuccess(
  private val viewModel: LinkViewModel,
  private val callback: () -> Unit
) : (ConfigResponse) -> Unit {
  override fun invoke(resp: ConfigResponse) {
    // This is stored first, so loadLogoUrl uses this response's logoUrl instead of the
    // per-institution fallback.
    LinkViewModel.setClientConfig(viewModel, resp)

    val belsaroConfig = Belsaro.instance.config

    // Each call sets the property only when the remote value is non-null and the source value is
    // null. A source companyName "A" stays "A"; a null source with remote "B" becomes "B"; a null
    // remote value changes nothing.
    belsaroConfig.applyDefault({ it.linkItems }, resp.body?.linkItems, belsaroConfig::linkItems)
    belsaroConfig.applyDefault(
      { it.excludeLinkItems },
      resp.body?.excludeLinkItems,
      belsaroConfig::excludeLinkItems
    )
    belsaroConfig.applyDefault({ it.companyName }, resp.body?.companyName, belsaroConfig::companyName)
    belsaroConfig.applyDefault(
      { it.introSearchPlaceholder },
      resp.body?.introSearchPlaceholder,
      belsaroConfig::introSearchPlaceholder
    )
    belsaroConfig.applyDefault({ it.showCategories }, resp.body?.showCategories, belsaroConfig::showCategories)
    belsaroConfig.applyDefault({ it.excludeCategories }, resp.body?.excludeCategories, belsaroConfig::excludeCategories)
    belsaroConfig.applyDefault(
      { it.searchScreenTitle },
      resp.body?.searchScreenTitle,
      belsaroConfig::searchScreenTitle
    )
    belsaroConfig.applyDefault(
      { it.searchScreenSubtitle },
      resp.body?.searchScreenSubtitle,
      belsaroConfig::searchScreenSubtitle
    )
    belsaroConfig.applyDefault(
      { it.cantFindLinkItemTitle },
      resp.body?.cantFindLinkItemTitle,
      belsaroConfig::cantFindLinkItemTitle
    )
    belsaroConfig.applyDefault(
      { it.payDistributionItemsOnly },
      resp.body?.payDistributionItemsOnly,
      belsaroConfig::payDistributionItemsOnly
    )
    belsaroConfig.applyDefault(
      { it.showBackToSearchButton },
      resp.body?.showBackToSearchButton,
      belsaroConfig::showBackToSearchButton
    )
    belsaroConfig.applyDefault(
      { it.backToSearchButtonTitle },
      resp.body?.backToSearchButtonTitle,
      belsaroConfig::backToSearchButtonTitle
    )
    belsaroConfig.applyDefault({ it.exitButtonTitle }, resp.body?.exitButtonTitle, belsaroConfig::exitButtonTitle)

    // This runs last so that whatever it triggers sees every applied default.
    callback()
  }
}
