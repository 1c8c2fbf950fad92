/*
 * Forwards an account-creation failure to the view model's error event.
 */
package com.belsaro.viewmodel

class AccountCreateErrorHandler(private val viewModel: AccountViewModel) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        viewModel.postError(e)
    }
}
