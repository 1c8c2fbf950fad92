/*
 * Runnable that reports a BleException's error to the connect task's listener with failure type
 * -1, after a failed connect check.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.ble.error.BleException;

class ConnectFailNotifier implements Runnable {
	final ConnectTask task;
	final BleException error;

	ConnectFailNotifier(ConnectTask task, BleException e) {
		this.task = task;
		this.error = e;
	}

	@Override
	public void run() {
		task.connectCallback.onFailed(-1, error.getError());
	}
}
