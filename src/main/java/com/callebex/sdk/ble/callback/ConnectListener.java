/*
 * Error listener that adds a connection-established signal; ConnectCallback implements it.
 */
package com.callebex.sdk.ble.callback;

public interface ConnectListener extends ErrorListener {
	void onConnected();
}
