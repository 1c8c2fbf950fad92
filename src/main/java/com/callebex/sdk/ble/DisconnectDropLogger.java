/*
 * DisconnectListener whose two methods only write a log line that marks the disconnection, or the
 * BleError, as a dropped event. Nothing is forwarded and no state changes.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.ble.callback.DisconnectListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.ble.enumerator.BleError;

class DisconnectDropLogger implements DisconnectListener {

	final BleManager manager;

	DisconnectDropLogger(BleManager manager) {
		this.manager = manager;
	}

	@Override
	public void onDisconnected() {
		OtaLogger.log(3, "BleManager", "DisconnectionCallback::onDisconnected dropped event");
	}

	@Override
	public void onError(BleError error) {
		OtaLogger.log(3, "BleManager", "DisconnectionCallback::onSdkBleError " + error + " dropped event");
	}
}
