/*
 * Error listener receiving boxed Float coordinates, so either value may be null.
 */
package com.callebex.sdk.ble.callback;

public interface LocationListener extends ErrorListener {
	void onLocationUpdate(Float latitude, Float longitude);
}
