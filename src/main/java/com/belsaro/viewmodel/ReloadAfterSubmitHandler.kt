/*
 * Ignores the account it receives and reloads the account for the stored accountId through the
 * view model.
 */
package com.belsaro.viewmodel

import com.belsaro.api.model.Account

class ReloadAfterSubmitHandler(
    private val viewModel: AccountViewModel,
    private val accountId: String
) : (Account) -> Unit {
    override fun invoke(eventData: Account) {
        viewModel.loadAccount(accountId)
    }
}
