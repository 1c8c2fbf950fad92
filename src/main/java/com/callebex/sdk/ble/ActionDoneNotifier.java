package com.callebex.sdk.ble;

/**
 * Tells the callback on the main handler that pending events are done.
 */
class ActionDoneNotifier implements Runnable {
    final VehicleActionCallback2 task;

    ActionDoneNotifier(VehicleActionCallback2 task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.task.callback.notifyIfReady();
    }
}
