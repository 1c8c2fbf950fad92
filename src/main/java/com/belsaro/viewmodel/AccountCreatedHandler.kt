/*
 * Publishes a newly created account to the view model, tracks an analytics event when a segment
 * client exists, then notifies the result listener. A null id, user or dataPartner makes !! throw,
 * but only after the LiveData is already set.
 */
package com.belsaro.viewmodel

import com.belsaro.Belsaro
import com.belsaro.api.analytics.EventProperties
import com.belsaro.api.model.Account
import com.belsaro.helpers.TrackEvents

class AccountCreatedHandler(private val viewModel: AccountViewModel) : (Account) -> Unit {
    override fun invoke(eventData: Account) {
        viewModel.accountLiveData.value = eventData

        Belsaro.instance.segment?.trackEvent(
            TrackEvents.ACCOUNT_CREATED,
            EventProperties(accountId = eventData.id)
        )

        Belsaro.instance.config.onBelsaroResultListener.onAccountCreated(
            eventData.id!!,
            eventData.user!!,
            eventData.dataPartner!!,
        )
    }
}
