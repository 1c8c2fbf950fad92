/*
 * Receives Bluetooth state changes as an old/new pair, plus other events as EventValue; it has no
 * error callback.
 */
package com.callebex.sdk.ble.callback;

import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

public interface StateListener {
	void onStateChanged(BluetoothState oldState, BluetoothState currentState);
	void onOtherEvent(EventValue pendingEvent);
}
