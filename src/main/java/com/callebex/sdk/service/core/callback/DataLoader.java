/*
 * Generic one-method callback; T is the type of the result handed to onDataLoaded.
 */
package com.callebex.sdk.service.core.callback;

/**
 * Receives data loaded in the background.
 */
public interface DataLoader<T> {
    void onDataLoaded(T data);
}
