/*
 * Forwards a failure from a post-update reload to the view model's error event.
 */
package com.belsaro.viewmodel

class ReloadAfterUpdateErrorHandler(private val viewModel: AccountViewModel) :
    (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        viewModel.postError(e)
    }
}
