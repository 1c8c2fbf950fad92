/*
 * Five states; BleListener.onBluetoothStateChanged reports the new and the old state together.
 */
package com.callebex.sdk.service.ble.enumerator;

/**
 * State of the BLE link to the vehicle.
 */
public enum BluetoothState {
  DISCONNECTED,
  SCANNING,
  CONNECTING,
  CONNECTED,
  DISCONNECTING
}
