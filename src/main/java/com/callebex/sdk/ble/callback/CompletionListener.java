/*
 * Error listener that adds a single completion signal with no data.
 */
package com.callebex.sdk.ble.callback;

public interface CompletionListener extends ErrorListener {
	void onCompleted();
}
