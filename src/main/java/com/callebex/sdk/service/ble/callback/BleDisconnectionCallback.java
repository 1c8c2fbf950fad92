/*
 * A disconnect request ends in onDisconnected, or in onBleError inherited from BleErrorCallback.
 */
package com.callebex.sdk.service.ble.callback;

/**
 * Result of a disconnection from the vehicle.
 */
public interface BleDisconnectionCallback extends BleErrorCallback {

  void onDisconnected();
}
