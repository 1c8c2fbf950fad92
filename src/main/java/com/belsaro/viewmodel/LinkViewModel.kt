/*
 * Holds the link flow's shared state as LiveData fields that the callback classes in this package
 * write into. Failures are routed through emitError, which wraps each one in an Event on
 * errorEvent. The view model also builds the client logo URL and starts the plugin fetch.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.Belsaro
import com.belsaro.api.Api
import com.belsaro.api.model.Account
import com.belsaro.api.model.ConfigResponse
import com.belsaro.api.model.ErrorScreen
import com.belsaro.api.model.Timeouts
import com.belsaro.auth.ApiHttpException
import com.belsaro.helpers.ColorThemes
import com.belsaro.helpers.Event
import com.belsaro.helpers.NotFoundError

typealias AppModel = LinkViewModel

class LinkViewModel : ViewModel() {
  private var searchQuery = ""

  var institutionId: String? = null
  lateinit var colorThemes: ColorThemes
  var clientConfig: ConfigResponse? = null
  val pluginData = MutableLiveData<Account>()
  val accountId = MutableLiveData<String>()
  val companyName = MutableLiveData<String>()
  val categories = MutableLiveData<Array<String>>()
  val step = MutableLiveData<LinkStep>()
  val finished = MutableLiveData<Boolean>()
  val institutionSlug = MutableLiveData<String>()
  val labels = MutableLiveData<Map<String, String>>()
  val attributes = MutableLiveData<Map<String, Any>>()
  val errorEvent = MutableLiveData<Event<Throwable>>()
  val options = MutableLiveData<Map<String, ErrorScreen>>()
  val settings = MutableLiveData<Map<String, Timeouts>>()
  val completionEvent = MutableLiveData<Event<Boolean>>()

  /**
   * Updates the step LiveData, which must happen on the main thread. It also mirrors the step into
   * segment session info when segment is set.
   */
  fun setStep(value: LinkStep) {
    step.value = value
    Belsaro.instance.segment?.sessionInfo = value
  }

  /**
   * When client config is loaded, this returns its logoUrl, or else a placeholder under
   * serviceHost or the default media host. Only when there is no client config does it build a
   * per-institution URL from institutionSlug.
   */
  fun loadLogoUrl(): String {
    val getFallbackUrl: (String?) -> String = { slug ->
      "${Belsaro.instance.config.serviceHost ?: "https://media.example/"}image/upload/d_link-client-logo-placeholder.png,q_auto/link-client-logos/$slug.png"
    }

    clientConfig?.let {
      return it.body?.logoUrl
        ?: "${Belsaro.instance.config.serviceHost ?: "https://media.example/"}image/upload/d_placeholder.png,q_auto/link-client-logo-placeholder.png"
    }

    val fallbackUrl = getFallbackUrl(institutionSlug.value)

    return fallbackUrl
  }

  /**
   * Fetches the plugin by key. On success it stores the plugin's client as institutionSlug and as
   * the segment pluginId; on failure it goes through handleError.
   */
  fun loadPlugin(pluginKey: String) {
    Api.instance.getPlugin(
      pluginKey,
      {
        institutionSlug.value = it.client
        Belsaro.instance.segment?.pluginId = it.client
      },
      PluginErrorHandler(this)
    )
  }

  fun postError(throwable: Throwable) {
    errorEvent.value = Event(throwable)
  }

  companion object {
    fun setClientConfig(viewModel: LinkViewModel, value: ConfigResponse) {
      viewModel.clientConfig = value
    }

    fun emitError(viewModel: LinkViewModel, throwable: Throwable) {
      viewModel.postError(throwable)
    }

    fun handleError(viewModel: LinkViewModel, throwable: Throwable) {

      // An ApiHttpException with code 404 becomes NotFoundError. A 500, or any non-HTTP throwable,
      // is emitted unchanged.
      val error = when ((throwable as? ApiHttpException)?.code) {
        404 -> NotFoundError
        else -> throwable
      }

      emitError(viewModel, error)
    }
  }
}
