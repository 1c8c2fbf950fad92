/*
 * Marks the flow finished when a token request succeeds and ignores the response.
 */
package com.belsaro.viewmodel

import com.belsaro.api.model.AuthResponse

class OnTokenSuccess(private val viewModel: LinkViewModel) : (AuthResponse) -> Unit {
  override fun invoke(response: AuthResponse) {
    viewModel.finished.value = true
  }
}
