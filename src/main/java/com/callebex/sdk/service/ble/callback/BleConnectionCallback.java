package com.callebex.sdk.service.ble.callback;

/**
 * Result of a connection to the vehicle.
 */
public interface BleConnectionCallback extends BleErrorCallback {

  /**
   * Called when the vehicle is connected and ready for actions.
   */
  void onConnected();
}
