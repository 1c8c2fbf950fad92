/*
 * Stands in for an action callback once a pending operation has been dropped: each outcome is only
 * logged, and every outcome that carries a pending flag passes it to manager.setOperationPending,
 * so the manager's pending state still follows the incoming events.
 */
package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Internal action callback used to dropped any pendingOperation request
 */
class DroppedActionCallback extends BleActionCallback {

    final BleManager manager;

    DroppedActionCallback(BleManager manager) {
        // The argument-less constructor sets the operation to UNKNOWN, requires no vehicle data
        // and starts no action timer, so this callback never times out on its own.
        super();
        this.manager = manager;
    }

    @Override
    public void onEventsPending(boolean otherPendingEvent) {
        OtaLogger.log(Log.DEBUG, "BleManager", "Action::onActionReceived " + (otherPendingEvent ? "has other event" : "") + " dropped event");
        manager.setOperationPending(otherPendingEvent);
    }

    @Override
    public void onActionPerformed(VehicleSynthesis result, boolean otherPendingEvent) {
        OtaLogger.log(Log.DEBUG, "BleManager", "Action::onActionPerformed " + (otherPendingEvent ? "has other event" : "") + " dropped event");
        manager.setOperationPending(otherPendingEvent);
    }

    @Override
    public void onActionPerformed(boolean result, boolean otherPendingEvent) {
        OtaLogger.log(Log.DEBUG, "BleManager", "Action::onActionPerformed " + result + (otherPendingEvent ? " and has other event" : "") + " dropped event");
        manager.setOperationPending(otherPendingEvent);
    }

    @Override
    public void onOtherEvent(EventValue event) {
        // Events of other operations carry no pending flag, so the manager's pending state is left
        // unchanged.
        OtaLogger.log(Log.DEBUG, "BleManager", "Action::onOtherOperation dropped event");
    }

    @Override
    public void onActionError(BleError error, boolean otherPendingEvent) {
        OtaLogger.log(Log.DEBUG, "BleManager", "Action::onActionError " + error + (otherPendingEvent ? " and has other event" : "") + " dropped event");
        manager.setOperationPending(otherPendingEvent);
    }
}
