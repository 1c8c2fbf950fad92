/*
 * Turns BLE action reports for one vehicle action into manager updates and main-thread
 * notifications. Each report first records hasOtherEvents on the shared manager, then posts a
 * notifier that wraps this callback onto mainHandler, so listener code runs on that handler's
 * thread rather than the BLE thread. Errors skip the posting path and go through
 * manager.notifyError with the task's callback.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.ble.error.BleException;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Routes vehicle events for one action to the task's callback on the main handler, updating the
 * manager's pending flag from each event.
 */
class VehicleActionEventCallback extends BleActionCallback {
    /**
     * Supplies the manager, callback and action used by every handler below.
     */
    final VehicleActionTask task;

    VehicleActionEventCallback(VehicleActionTask task, boolean expectsResult, VehicleAction action, int timeout) {
        // expectsResult, action and timeout are kept by BleActionCallback; only the task is held
        // here.
        super(expectsResult, action, timeout);
        this.task = task;
    }

    @Override
    public void onEventsPending(boolean hasOtherEvents) {
        OtaLogger.log(3, "BleManager", "onActionReceived::has other events? " + hasOtherEvents);
        // The pending flag follows the vehicle's report, so a later disconnect only aborts when
        // more events are still due.
        task.manager.setOperationPending(hasOtherEvents);
        // setOperationPending runs before the post, so when the notifier runs the flag already
        // reflects this event.
        task.manager.mainHandler.post(new ActionDoneNotifier(this));
    }

    @Override
    public void onActionPerformed(VehicleSynthesis vehicleSynthesis, boolean hasOtherEvents) {
        OtaLogger.log(3, "BleManager", "onVehicleCsmDataReceived::has other events? " + hasOtherEvents);
        task.manager.setOperationPending(hasOtherEvents);
        // Report the synthesis to the observer
        task.manager.mainHandler.post(new VehicleSynthesisNotifier(this, vehicleSynthesis));
    }

    @Override
    public void onActionPerformed(boolean succeeded, boolean hasOtherEvents) {
        OtaLogger.log(3, "BleManager", "onActionPerformed::has other events? " + hasOtherEvents);
        task.manager.setOperationPending(hasOtherEvents);
        // The succeeded value reaches the listener through onEventsPending, not through a
        // success-specific method.
        task.manager.mainHandler.post(new ActionPerformedNotifier(this, succeeded));
    }

    @Override
    public void onOtherEvent(EventValue eventValue) {
        OtaLogger.log(3, "BleManager", "onOtherOperation: " + eventValue.toString());
        // Other events leave the pending flag as it is.
        task.manager.mainHandler.post(new EventDispatcher(this, eventValue));
    }

    @Override
    public void onActionError(BleError error, boolean hasOtherEvents) {
        task.manager.setOperationPending(hasOtherEvents);
        // The message records whether the vehicle still expects to send events after this error.
        task.manager.notifyError("doVehicleAction", task.callback, new BleException(error, "An error occurred when trying to perform the operation " + task.action + ", " + (hasOtherEvents ? "Other events are expected" : "No more events are expected")));
    }

}
