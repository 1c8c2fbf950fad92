package com.callebex.sdk.ble;

import com.callebex.sdk.csm.EventValue;

/**
 * Runnable dispatching an event to the connection callback
 */

class EventDispatcher implements Runnable {

    final VehicleActionCallback2 owner;
    final EventValue event;

    EventDispatcher(VehicleActionCallback2 owner, EventValue event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        // notify transmission of other events
        owner.task.manager.getConnectionCallback().onOtherEvent(event);
    }
}
