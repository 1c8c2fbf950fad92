/*
 * Turns each new Account snapshot, compared with the previous one, into listener calls for four
 * events: connected, distribution success, account error and distribution error. Four maps keyed
 * by account id record whether each event has fired. A connection status of PENDING or
 * AUTHENTICATING, or a distribution status of SCANNING, UPDATING or UPDATE_SCHEDULED, resets the
 * matching flags so the event can fire again. The maps live on this singleton and nothing here
 * removes entries, so the flags persist across calls.
 */
package com.belsaro.viewmodel

import com.belsaro.Belsaro
import com.belsaro.api.model.Account
import com.belsaro.api.model.AccountStatus
import com.belsaro.api.model.ConnectionStatus

internal object AccountEventDispatcher {
// Per account id: whether the matching listener call was already made
private val connectedSent = mutableMapOf<String, Boolean>()
private val distributionSuccessSent = mutableMapOf<String, Boolean>()
private val accountErrorSent = mutableMapOf<String, Boolean>()
private val distributionErrorSent = mutableMapOf<String, Boolean>()

/**
 * Maps Account status changes to BelsaroResultListener calls
 */
internal fun dispatchAccountEvents(account: Account, previous: Account?) {
  // Any null link in these chains yields null, which matches no status below, so nothing fires; a
  // null previous makes any current status count as a new transition.
  val connectionStatus = account.connection?.status
  val previousConnectionStatus = previous?.connection?.status
  val distributionStatus = account.payDistribution?.status
  val previousDistributionStatus = previous?.payDistribution?.status

  // Clear onAccountConnected
  if (connectionStatus == ConnectionStatus.PENDING || connectionStatus == ConnectionStatus.AUTHENTICATING) {
    connectedSent[account.id!!] = false
  }
  // Dispatch onAccountConnected
  if (connectedSent[account.id!!] != true) {
    // Fires only on the edge into CONNECTED, for example AUTHENTICATING then CONNECTED. The flag
    // also blocks a second call if a later snapshot arrives with a null previous while still
    // CONNECTED.
    if (previousConnectionStatus != ConnectionStatus.CONNECTED && connectionStatus == ConnectionStatus.CONNECTED) {
      // user and dataPartner must be non-null, or !! throws before the listener runs and before
      // the flag is set.
      Belsaro.instance.config.onBelsaroResultListener.onAccountConnected(account.id, account.user!!, account.dataPartner!!)
      connectedSent[account.id] = true
    }
  }

  // Clear onPayDistributionSuccess
  if (distributionStatus == AccountStatus.SCANNING || distributionStatus == AccountStatus.UPDATING || distributionStatus == AccountStatus.UPDATE_SCHEDULED) {
    distributionSuccessSent[account.id!!] = false
  }
  // Dispatch onPayDistributionSuccess
  if (distributionSuccessSent[account.id!!] != true) {
    if (previousDistributionStatus != AccountStatus.SUCCESS && distributionStatus == AccountStatus.SUCCESS) {
      Belsaro.instance.config.onBelsaroResultListener.onPayDistributionSuccess(account.id, account.user!!, account.dataPartner!!)
      distributionSuccessSent[account.id] = true
    }
  }

  // Clear onAccountError
  if (connectionStatus == ConnectionStatus.PENDING || connectionStatus == ConnectionStatus.AUTHENTICATING) {
    // Uses the same reset condition as connectedSent, so both connection flags reset together.
    accountErrorSent[account.id!!] = false
  }
  // Dispatch onAccountError
  if (accountErrorSent[account.id!!] != true) {
    if (previousConnectionStatus != ConnectionStatus.ERROR && connectionStatus == ConnectionStatus.ERROR) {
      Belsaro.instance.config.onBelsaroResultListener.onAccountError(account.id, account.user!!, account.dataPartner!!)
      accountErrorSent[account.id] = true
    }
  }

  // Clear onPayDistributionError
  if (distributionStatus == AccountStatus.SCANNING || distributionStatus == AccountStatus.UPDATING || distributionStatus == AccountStatus.UPDATE_SCHEDULED) {
    distributionErrorSent[account.id!!] = false
  }
  // Dispatch onPayDistributionError
  if (distributionErrorSent[account.id!!] != true) {
    // Same edge rule as the success case: ERROR followed by ERROR does not fire again.
    if (previousDistributionStatus != AccountStatus.ERROR && distributionStatus == AccountStatus.ERROR) {
      Belsaro.instance.config.onBelsaroResultListener.onPayDistributionError(account.id, account.user!!, account.dataPartner!!)
      distributionErrorSent[account.id] = true
    }
  }
}
}
