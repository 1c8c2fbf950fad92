package com.callebex.sdk.ble.callback;

/**
 * onEventsPending does nothing unless overridden; notifyIfReady must be implemented.
 */
public abstract class OperationCallback implements SynthesisListener {
	public void onEventsPending(boolean hasEvents) {
	}

	public abstract void notifyIfReady();
}
