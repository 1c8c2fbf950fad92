/*
 * Holds the account screen's state as LiveData and sends account requests through Api.instance,
 * whose callbacks write back into that state. Every request's failure goes to errorEvent wrapped
 * in an Event. loadAccount is the shared refresh path that the payment-detail calls use after a
 * request. The plain var flags and session fields are only stored here. isBusy is the one flag
 * these methods write, and each request method sets it to false before starting.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belsaro.Belsaro
import com.belsaro.api.Api
import com.belsaro.api.analytics.PayDistributionConfig
import com.belsaro.api.analytics.PayDistributionRequest
import com.belsaro.api.model.Account
import com.belsaro.api.model.AccountList
import com.belsaro.api.model.BankAccount
import com.belsaro.api.model.ErrorScreen
import com.belsaro.api.model.UserAction
import com.belsaro.helpers.Event

/**
 * A second name for the same class.
 */
typealias AccountModel = AccountViewModel

class AccountViewModel : ViewModel() {

    var hasLoadedAccount = false
    var isSyncing = false
    var misinformedHandled = false

    var mfaFlow: String? = null
    var mfaType: String? = null

    var session: UserAction? = null

    var isBusy: Boolean = false

    val accountLiveData = MutableLiveData<Account>()
    val deletedEvent = MutableLiveData<Event<Boolean>>()
    val errorEvent = MutableLiveData<Event<Throwable>>()
    val validationErrorLiveData = MutableLiveData<ErrorScreen>()
    val statusLiveData = MutableLiveData<AccountList>()
    val sessionLiveData = MutableLiveData<BankAccount>()
    val linkLiveData = MutableLiveData<BankAccount>()

    fun reset() {
        deletedEvent.value = null
        accountLiveData.value = null
        clearError()
    }

    fun clearError() {
        // The null check skips setting an already-null value, which would still notify observers.
        if (validationErrorLiveData.value != null) {
            validationErrorLiveData.value = null
        }
    }

    fun postError(e: Throwable) {
        // LiveData.setValue must run on the main thread, so this and the other post methods expect
        // main-thread callers despite their names.
        errorEvent.value = Event(e)
    }

    fun postValidationError(error: ErrorScreen) {
        validationErrorLiveData.value = error
    }

    fun postStatus(value: AccountList) {
        statusLiveData.value = value
    }

    fun postSession(e: BankAccount?) {
        sessionLiveData.value = e
    }

    fun postLink(e: BankAccount?) {
        linkLiveData.value = e
    }

    fun loadAccount(accountId: String) {
        Api.instance.getAccount(accountId,
            {
                // The dispatcher compares the new account with the previous value, so it must run
                // before the assignment below replaces it.
                AccountEventDispatcher.dispatchAccountEvents(it, accountLiveData.value)
                accountLiveData.value = it
            }, {
                postError(it)
            })
    }

    fun deleteAccount(accountId: String) {
        isBusy = false
        Api.instance.deleteAccount(accountId, {
            Belsaro.instance.config.onBelsaroResultListener.onAccountRemoved(
                accountId,
                Api.instance.userId ?: "",
                accountLiveData.value?.dataPartner ?: "",
            )
            // The deletion signal is posted only after the listener has been told.
            deletedEvent.value = Event(true)
        }, {
            postError(it)
        })
    }

    fun submitPaymentDetails(accountId: String, request: PayDistributionRequest) {
        isBusy = false
        Api.instance.postPd(accountId,
            request,
            {
                // Fetches the account again so that accountLiveData holds the server's copy after
                // the change.
                loadAccount(accountId)
            },
            {
                // the account is reloaded on failure as well
                postError(it)
                loadAccount(accountId)
            })
    }

    fun updatePaymentDetails(accountId: String, request: PayDistributionConfig) {
        isBusy = false
        Api.instance.postUpdatePd(accountId,
            request,
            {
                loadAccount(accountId)
            },
            {
                // Unlike submitPaymentDetails, a failed update does not reload the account.
                postError(it)
            })
    }
}
