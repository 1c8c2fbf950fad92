/*
 * Routes plugin load failures through handleError, so HTTP 404 becomes NotFoundError.
 */
package com.belsaro.viewmodel

class PluginErrorHandler(private val viewModel: LinkViewModel) : (Throwable) -> Unit {
  override fun invoke(e: Throwable) {
    LinkViewModel.handleError(viewModel, e)
  }
}
