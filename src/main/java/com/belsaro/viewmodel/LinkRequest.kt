/*
 * Mutable record of one link attempt: the chosen data partner and optional hint, plus status,
 * sub-status, error code, account id and message; LinkStep aliases it.
 */
package com.belsaro.viewmodel

import com.belsaro.api.model.AccountStatus
import com.belsaro.api.model.ConnectionStatus
import com.belsaro.api.model.ItemSearchResponse

typealias LinkStep = LinkRequest

class LinkRequest(
    var dataPartner: ItemSearchResponse.Item,
    var partnerHint: ItemSearchResponse.Item.Hint?,
    internal var status: ConnectionStatus?,
    internal var errorCode: String?,
    var accountId : String?,
    internal var subStatus: AccountStatus?,
    internal var message: String?

)
