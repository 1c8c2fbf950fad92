/*
 * Converts an untyped payload to a ScreensResponse through a Gson JSON tree. It then pushes the
 * payload's permissions, errors and screens into the view model's attributes, options and settings
 * LiveData.
 */
package com.belsaro.viewmodel

import com.belsaro.api.model.ScreensResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class AppConfigHandler(private val viewModel: LinkViewModel) : (Any) -> Unit {
  override fun invoke(data: Any) {
    Gson().apply {
      val screens: ScreensResponse = fromJson(
        toJsonTree(data).asJsonObject,
        object : TypeToken<ScreensResponse>() {}.type
      )

      viewModel.let {
        it.attributes.value = screens.permissions
        it.options.value = screens.errors
        it.settings.value = screens.screens
      }
    }
  }
}
