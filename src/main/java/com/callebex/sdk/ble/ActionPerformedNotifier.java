/*
 * Runnable that passes its stored success flag to onEventsPending on the OperationCallback,
 * reached through the event callback's task. The flag is fixed when the runnable is built.
 */
package com.callebex.sdk.ble;

class ActionPerformedNotifier implements Runnable {
    final VehicleActionEventCallback task; final boolean succeeded;

    ActionPerformedNotifier(VehicleActionEventCallback task, boolean succeeded) {
        this.task = task;
        this.succeeded = succeeded;
    }

    @Override
    public void run() {
        task.task.callback.onEventsPending(succeeded);
    }
}
