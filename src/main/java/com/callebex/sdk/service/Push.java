package com.callebex.sdk.service;

import com.callebex.sdk.service.push.callback.PushEventListener;

/**
 * Push event subscription by numeric event id.
 */
public interface Push {
    /**
     * Registers a new push event listener. The listener requires the specified event to be available
     * as {@link OtaPushEvent} identifier value and the listener class, a class that implements
     * the {@link PushEventListener} interface.
     *
     * @param eventTypeToListen the {@link OtaPushEvent} id to listen to
     * @param mPushEventListener the listener to obtain results from
     * @return the registration result
     */
    boolean registerPushEvent(int eventTypeToListen, PushEventListener mPushEventListener);

    /**
     * Stops the propagation of a certain event.
     *
     * @param eventTypeToListen the {@link OtaPushEvent} id to stop listening to
     * @return the registration result
     */
    boolean unregisterPushEvent(int eventTypeToListen);
}
