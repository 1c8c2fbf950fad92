/*
 * Base callback for BleError reports; most listener interfaces here extend it.
 */
package com.callebex.sdk.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

public interface ErrorListener {
	void onError(BleError error);
}
