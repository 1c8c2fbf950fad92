package com.callebex.sdk.ble.callback;

import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * onEventsPending does nothing unless overridden; notifyIfReady must be implemented. Syntheses and
 * errors reach subclasses through onVehicleSynthesis and onBleError.
 */
public abstract class OperationCallback implements SynthesisListener {
	public void onEventsPending(boolean hasEvents) {
	}

	public abstract void notifyIfReady();

	public abstract void onVehicleSynthesis(VehicleSynthesis vehicleSynthesis);

	public abstract void onBleError(BleError error);

	@Override
	public void onSynthesis(VehicleSynthesis vehicleSynthesis) {
		onVehicleSynthesis(vehicleSynthesis);
	}

	@Override
	public void onError(BleError error) {
		onBleError(error);
	}
}
