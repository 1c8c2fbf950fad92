package com.callebex.sdk.ble;

import com.callebex.sdk.csm.EventValue;

/**
 * Runnable dispatching an event to the connection callback
 */

class EventDispatcher implements Runnable {

    final VehicleActionEventCallback owner;
    final EventValue event;

    EventDispatcher(VehicleActionEventCallback owner, EventValue event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        // notify transmission of other events
        owner.task.manager.getConnectionCallback().onOtherEvent(event);
    }
}
