/*
 * Error listener that also receives a VehicleSynthesis; OperationCallback forwards it to
 * onVehicleSynthesis.
 */
package com.callebex.sdk.ble.callback;

import com.callebex.sdk.database.VehicleSynthesis;

public interface SynthesisListener extends ErrorListener {
	void onSynthesis(VehicleSynthesis vehicleSynthesis);
}
