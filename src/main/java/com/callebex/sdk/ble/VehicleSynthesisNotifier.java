/*
 * Runnable that hands its stored VehicleSynthesis to onSynthesis on the OperationCallback reached
 * through the event callback's task; that method forwards it to onVehicleSynthesis.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.database.VehicleSynthesis;

class VehicleSynthesisNotifier implements Runnable {
    final VehicleActionEventCallback task; final VehicleSynthesis synthesis;

    VehicleSynthesisNotifier(VehicleActionEventCallback task, VehicleSynthesis synthesis) {
        this.task = task;
        this.synthesis = synthesis;
    }

    @Override
    public void run() {
        task.task.callback.onSynthesis(synthesis);
    }
}
