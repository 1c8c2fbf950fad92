package com.callebex.sdk.ble;

import com.callebex.sdk.ble.callback.DisconnectListener;
import com.callebex.sdk.ble.error.BleException;
import com.callebex.sdk.ble.operation.DisconnectOperation;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

/**
 * Tears down the connection; a pending connect attempt or GATT operation is first aborted, and its
 * listener is told OPERATION_ABORTED.
 */
class DisconnectTask implements Runnable {
	final DisconnectListener callback;
	final BleManager manager;

	DisconnectTask(BleManager manager, DisconnectListener callback) {
		this.manager = manager;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			// Make sure that Bluetooth is enabled
			manager.ensureBluetoothEnabled();

			// Make sure there is a connection to close
			manager.assertNotInState(BluetoothState.SCANNING, BleError.NOT_CONNECTED);
			// Scanning counts as not connected, since there is no GATT link to close yet.
			manager.assertNotInState(BluetoothState.DISCONNECTED, BleError.NOT_CONNECTED);

			// If we are in a connecting operation, cancel it
			if(manager.bluetoothState == BluetoothState.CONNECTING) {
                // The aborted connect listener is told on the main handler; the disconnect itself
                // carries on.
                manager.mainHandler.post(new ConnectingAbortTask(this));
			}

			// If there is a poll RSSI, stop it
			manager.stopRssiPolling();

			// Cancels the current operation if necessary
			if(manager.operationPending) {
				// The GATT queue is cancelled before the disconnect is queued, so the disconnect
				// is not held behind the cancelled work.
				manager.gattManager.cancelAll();
                manager.mainHandler.post(new DisconnectAbortTask(this));
			}

			// Now, disconnect from the device
			manager.gattListener = this.callback;
			// The flag is cleared here so that the pending-operation abort happens only once for
			// this disconnect.
			manager.operationPending = false;
			// The state is set before the operation is queued, so the stack's DISCONNECTED report
			// comes after it.
			manager.setBluetoothState(BluetoothState.DISCONNECTING);
			DisconnectOperation operation = new DisconnectOperation(manager.bluetoothDevice);
			manager.gattManager.enqueue(operation);
		} catch (BleException e) {
			OtaLogger.log(5, "BleManager", "disconnect :: Error during disconnection because " + e.getError() + ", with message: " + e.getMessage());
			// On a failed check the manager's own disconnect is called, and the error reaches the
			// callback.
			manager.disconnect();
			if (callback != null) manager.notifyError("disconnect", callback, e);
		}
	}
	
}
