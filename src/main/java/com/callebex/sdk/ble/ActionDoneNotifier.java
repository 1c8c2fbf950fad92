/*
 * Runnable that calls notifyIfReady on the OperationCallback, reached through the event callback's
 * task.
 */
package com.callebex.sdk.ble;

class ActionDoneNotifier implements Runnable {
    final VehicleActionEventCallback task;

    ActionDoneNotifier(VehicleActionEventCallback task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.task.callback.notifyIfReady();
    }
}
