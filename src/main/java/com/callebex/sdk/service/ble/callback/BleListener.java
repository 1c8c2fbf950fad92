/*
 * Long-lived subscriber that receives operation outcomes and state changes; unlike the per-request
 * callbacks, it has no error method.
 */
package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

/**
 * Global BLE event subscriber, registered with Ble#registerBleEvents.
 */
public interface BleListener {

  /**
   * Called for every event the vehicle sends, whoever started the operation.
   */
  void onActionPerformed(OtaOperation otaOperation, OtaState otaState);

  /**
   * Both states are given, so a listener can tell which transition happened.
   */
  void onBluetoothStateChanged(BluetoothState newState, BluetoothState oldState);
}
