package com.belsaro.viewmodel

import com.belsaro.api.model.AccountStatus
import com.belsaro.api.model.ConnectionStatus
import com.belsaro.api.model.ItemSearchResponse

typealias LinkStep = LinkRequest

/**
 * Mutable holder; fields marked internal can be changed only inside this module.
 */
class LinkRequest(
    var dataPartner: ItemSearchResponse.Item,
    var partnerKind: ItemSearchResponse.Item.Hint?,
    internal var partnerProvider: ConnectionStatus?,
    internal var partnerId: String?,
    var displayName : String?,
    internal var partnerSetting: AccountStatus?,
    internal var partnerUrl: String?

)
