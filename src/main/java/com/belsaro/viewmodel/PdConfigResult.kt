/*
 * Chooses which error to emit when a permissions-config request fails.
 */
package com.belsaro.viewmodel

import com.belsaro.api.model.PermissionsConfig
import com.belsaro.auth.ApiHttpException
import com.belsaro.helpers.InvalidLinkError
import com.google.gson.Gson

class PdConfigResult(private val viewModel: LinkViewModel) : (Throwable) -> Unit {
  override fun invoke(error: Throwable) {
    // An HTTP error whose body (or "{}" when the body is null) parses with a non-null
    // supportsPdConfig becomes InvalidLinkError. Parse failures, a null field and non-HTTP errors
    // all emit the original error.
    val outError = (error as? ApiHttpException)?.let {
      val shouldThrow = try {
        val errorData = Gson().fromJson(it.body ?: "{}", PermissionsConfig::class.java)

        errorData.supportsPdConfig != null
      } catch (_: Throwable) {
        false
      }

      if (!shouldThrow) {
        return@let null
      }

      InvalidLinkError
    } ?: error

    LinkViewModel.emitError(viewModel, outError)
  }
}
