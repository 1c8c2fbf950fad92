/*
 * Receives progress values and failures; unlike most listeners here, it does not extend
 * ErrorListener.
 */
package com.callebex.sdk.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

public interface ConnectionListener {
    void onProgress(int progress);
    void onFailed(int failType, BleError error);
}
