/*
 * Error listener that also receives a signal strength reading with transmit power.
 */
package com.callebex.sdk.ble.callback;

public interface RssiListener extends ErrorListener {
	void onRssiRead(int rssi, int txPower);
}
