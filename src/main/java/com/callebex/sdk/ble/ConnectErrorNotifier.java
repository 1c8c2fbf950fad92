/*
 * Runnable that ConnectCallback posts to the main handler. It reports the scan error to the
 * connect task's listener with failure type -1.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.service.ble.enumerator.BleError;

class ConnectErrorNotifier implements Runnable {
	final ConnectCallback callback; final BleError error;

	ConnectErrorNotifier(ConnectCallback callback, BleError error) {
		this.callback = callback;
		this.error = error;
	}

	@Override
	public void run() {
		callback.task.connectCallback.onFailed(-1, error);
	}
}
