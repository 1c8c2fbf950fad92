/*
 * Scan listener that ConnectTask uses when it does not yet know the device. On success it goes on
 * to connectDevice with the task's connection listener. On error it resets the state to
 * DISCONNECTED, logs, and reports the failure through the main handler.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.ble.callback.ConnectListener;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

class ConnectCallback  implements ConnectListener {
	final ConnectTask task;

	ConnectCallback(ConnectTask task) {
		this.task = task;
	}

	@Override
	public void onConnected() {
		task.manager.connectDevice(task.connectCallback);
	}

	@Override
	public void onError(BleError error) {
        task.manager.setBluetoothState(BluetoothState.DISCONNECTED);
		OtaLogger.log(3, "BleManager", "connect :: Raise error to lower level " + error);
		// The state is set before the post, so it is already DISCONNECTED when the listener runs.
		task.manager.mainHandler.post(new ConnectErrorNotifier(this, error));
	}
}
