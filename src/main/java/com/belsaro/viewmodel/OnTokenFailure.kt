/*
 * Sends token request failures unchanged to the view model's error event.
 */
package com.belsaro.viewmodel

class OnTokenFailure(private val viewModel: LinkViewModel) : (Throwable) -> Unit {
  override fun invoke(error: Throwable) {
    LinkViewModel.emitError(viewModel, error)
  }
}
