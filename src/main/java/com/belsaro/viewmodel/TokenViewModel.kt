/*
 * Updates the API token and reports through single-use Events. UpdateTokenAction calls the update
 * synchronously, and on success it sets true on updateResult from the calling thread. Any
 * exception reports EXPIRED_TOKEN to the configured result listener on a background thread, then
 * sets true on refreshResult on the main looper.
 */
package com.belsaro.viewmodel

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.Belsaro
import com.belsaro.BelsaroErrorType
import com.belsaro.api.Api
import com.belsaro.helpers.Event

internal class TokenViewModel : ViewModel() {

    val refreshResult: MutableLiveData<Event<Boolean>> = MutableLiveData()
    val updateResult: MutableLiveData<Event<Boolean>> = MutableLiveData()
    val checkResult: MutableLiveData<Event<Boolean>> = MutableLiveData()

    class UpdateTokenAction(
        private val viewModel: TokenViewModel
    ) : ((String) -> Unit) {
        override fun invoke(token: String) {
            try {
                Api.instance.updateTokenWithUserToken(token)
                // This is set directly, so invoke must run on the main thread.
                viewModel.updateResult.value = Event(true)
            } catch (exception: Exception) {
                AsyncTask.execute {
                    Belsaro.instance.config.onBelsaroResultListener.onError(BelsaroErrorType.EXPIRED_TOKEN)
                    // LiveData values can only be set on the main thread, so the update is posted
                    // back from the background task.
                    Handler(Looper.getMainLooper()).post {
                        viewModel.refreshResult.value = Event(true)
                    }
                }
            }
        }
    }
}
