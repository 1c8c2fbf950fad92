package com.belsaro.helpers

import com.belsaro.Belsaro
import com.belsaro.viewmodel.AccountViewModel

object AccountUtils {
fun isSingleLinkItemConfigured(): Boolean {
    return Belsaro.instance.config.linkItems.size == 1
}

/**
 * True only with exactly one configured link item and no sync in progress.
 */
internal fun isSingleLinkItemShown(viewModel: AccountViewModel): Boolean = isSingleLinkItemConfigured() && !viewModel.isSyncing

internal fun isSingleLinkItemHidden(viewModel: AccountViewModel) = !isSingleLinkItemShown(viewModel)

/**
 * True when the last accounts list posted to the model holds at least one account.
 */
internal fun hasAccounts(viewModel: AccountViewModel) = !viewModel.statusLiveData.value?.results.isNullOrEmpty()

/**
 * The misinformed sheet is offered once per account model: the first call answers false and marks
 * it handled.
 */
internal fun isMisinformedHandled(viewModel: AccountViewModel): Boolean {
    val handled = viewModel.misinformedHandled
    viewModel.misinformedHandled = true
    return handled
}
}
