/*
 * Forwards a failure from a post-submit reload to the view model's error event.
 */
package com.belsaro.viewmodel

class ReloadAfterSubmitErrorHandler(private val viewModel: AccountViewModel) :
    (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        viewModel.postError(e)
    }
}
