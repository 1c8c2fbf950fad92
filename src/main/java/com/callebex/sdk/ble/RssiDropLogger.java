/*
 * RssiListener whose two methods only log the reading (RSSI and transmit power), or the BleError,
 * as a dropped event. Nothing is forwarded to another listener and no state changes.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.ble.callback.RssiListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.ble.enumerator.BleError;

class RssiDropLogger implements RssiListener {

	final BleManager manager;

	RssiDropLogger(BleManager manager) {
		this.manager = manager;
	}

	@Override
	public void onRssiRead(final int newRssi, int newTxPower) {
		OtaLogger.log(3, "BleManager", "Rssi::onRssiRead dropped event: " + newRssi + ", tx: " + newTxPower);
	}

	@Override
	public void onError(BleError error) {
		OtaLogger.log(3, "BleManager", "Rssi::onSdkBleError " + error + " dropped event");
	}
}
