/*
 * Forwards SDK customization load failures unchanged to the view model's error event.
 */
package com.belsaro.viewmodel

class SdkCustomizationError(private val viewModel: LinkViewModel) : (Throwable) -> Unit {
  override fun invoke(e: Throwable) {
    LinkViewModel.emitError(viewModel, e)
  }
}
