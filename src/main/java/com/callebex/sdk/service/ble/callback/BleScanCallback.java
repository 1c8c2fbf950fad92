package com.callebex.sdk.service.ble.callback;

/**
 * Result of a scan for the vehicle of the used key.
 */
public interface BleScanCallback extends BleErrorCallback {

  /**
   * Called when the vehicle has been found in range.
   */
  void onDeviceFound();
}
