/*
 * Publishes an updated account, then passes its id, user and dataPartner to the result listener; a
 * null among them throws after publishing.
 */
package com.belsaro.viewmodel

import com.belsaro.Belsaro
import com.belsaro.api.model.Account

class AccountUpdatedHandler(private val viewModel: AccountViewModel) : (Account) -> Unit {
    override fun invoke(eventData: Account) {
        viewModel.accountLiveData.value = eventData
        Belsaro.instance.config.onBelsaroResultListener.onAccountUpdated(
            eventData.id!!,
            eventData.user!!,
            eventData.dataPartner!!
        )
    }
}
