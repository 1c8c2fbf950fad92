/*
 * Reports the result of a connect call to observers. ConnectSuccessHandler sets connected to true
 * and ignores the Account. ConnectErrorHandler wraps the failure in an Event on errorResult.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.api.model.Account
import com.belsaro.helpers.Event

internal class ConnectViewModel : ViewModel() {

    val errorResult: MutableLiveData<Event<Throwable>> = MutableLiveData()
    val connected: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Assigning value must happen on the main thread, so both handlers must be invoked there.
     */
    private fun setError(error: Throwable) {
        this.errorResult.value = Event(error)
    }

    class ConnectSuccessHandler(
        private val viewModel: ConnectViewModel
    ) : ((Account) -> Unit) {
        override fun invoke(data: Account) {
            viewModel.connected.value = true
        }
    }

    class ConnectErrorHandler(
        private val viewModel: ConnectViewModel
    ) : ((Throwable) -> Unit) {
        override fun invoke(throwable: Throwable) {
            viewModel.setError(throwable)
        }
    }
}
