/*
 * ViewModel holding observable LiveData for the latest error and a status message string.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

typealias InternalErrorModel = ErrorMessageViewModel

class ErrorMessageViewModel : ViewModel() {
    val errorEvent = MutableLiveData<Throwable>()
    var statusMessage = MutableLiveData<String>()
}
