/*
 * ViewModel exposing load and save outcomes as LiveData carrying Event-wrapped Booleans.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.helpers.Event

class StatusViewModel : ViewModel() {
    val loadStatus = MutableLiveData<Event<Boolean>>()
    val saveStatus = MutableLiveData<Event<Boolean>>()
}
