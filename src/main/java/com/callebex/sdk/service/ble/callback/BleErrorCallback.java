/*
 * Every BLE callback extends this, so any request can end in onBleError with a single BleError.
 */
package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Base of every BLE callback: receives the error that ended a BLE request.
 */
public interface BleErrorCallback {

  void onBleError(BleError bleError);
}
