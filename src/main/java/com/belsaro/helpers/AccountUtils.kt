package com.belsaro.helpers

import com.belsaro.Belsaro
import com.belsaro.viewmodel.AccountViewModel

fun isSingleLinkItemConfigured(): Boolean {
    return Belsaro.instance.config.linkItems.size == 1
}

/**
 * True only with exactly one configured link item and no sync in progress.
 */
internal fun isSingleLinkItemShown(viewModel: AccountViewModel): Boolean = isSingleLinkItemConfigured() && !viewModel.isSyncing

internal fun isSingleLinkItemHidden(viewModel: AccountViewModel) = !isSingleLinkItemShown(viewModel)
