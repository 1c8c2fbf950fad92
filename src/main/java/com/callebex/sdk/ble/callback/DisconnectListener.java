/*
 * Error listener that also signals a finished disconnection; DisconnectDropLogger only logs it.
 */
package com.callebex.sdk.ble.callback;

public interface DisconnectListener extends ErrorListener {
	void onDisconnected();
}
