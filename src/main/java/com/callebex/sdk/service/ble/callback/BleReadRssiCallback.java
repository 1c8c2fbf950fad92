/*
 * Repeated readings, each pairing the RSSI with a txPower value.
 */
package com.callebex.sdk.service.ble.callback;

/**
 * Receives each RSSI reading while RSSI polling runs.
 */
public interface BleReadRssiCallback extends BleErrorCallback {

  void onRssiRead(int rssi, int txPower);
}
