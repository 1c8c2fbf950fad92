package com.callebex.sdk.ble;

import android.os.Build;

import com.callebex.sdk.ble.callback.ConnectionListener;
import com.callebex.sdk.ble.error.BleException;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

/**
 * Runs one connect attempt; every failure is reported to the listener on the main handler with
 * fail type -1 instead of being thrown to the caller.
 */
class ConnectTask implements Runnable {

	final ConnectionListener connectCallback;
	final BleManager manager;

	ConnectTask(BleManager manager, ConnectionListener connectCallback) {
		this.manager = manager;
		this.connectCallback = connectCallback;
	}

	@Override
	public void run() {
		try {
			// Make sure that Bluetooth is enabled
			manager.ensureBluetoothEnabled();

			// Make sure we do not have an ongoing operation
			manager.assertNotInState(BluetoothState.CONNECTED, BleError.ALREADY_CONNECTED);
			// Connecting and scanning both count as an operation in progress, so a second connect
			// cannot start while either is running.
			manager.assertNotInState(BluetoothState.CONNECTING, BleError.OPERATION_IN_PROGRESS);
			manager.assertNotInState(BluetoothState.SCANNING, BleError.OPERATION_IN_PROGRESS);
			// Without a known device the connection goes through a scan first, and the scan
			// callback completes the connect.
			if(manager.bluetoothDevice == null) {
				// We do not have the target device Bluetooth information, we must find by performing a scan
				int lmode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 2 : 0;
				// The scan mode is 2 on Lollipop and later, else 0; the true flag and
				// ConnectCallback carry the connect on once the scan reports.
				manager.scanForDevices(lmode, true, new ConnectCallback(this));
			} else {
				// We have the Bluetooth device, just proceed
				manager.connectDevice(connectCallback);
			}
		} catch (BleException e) {
			// Any failed precondition lands here, including Bluetooth being off or an operation
			// already running.
			OtaLogger.log(5, "BleManager", "connect :: Raise error to lower level " + e.getError() + ", with message: " + e.getMessage());
            // Posted so that onFailed always runs on the main handler's thread, whichever thread
            // ran this task.
            manager.mainHandler.post(new ConnectFailNotifier(this, e));
		}
	}

}
