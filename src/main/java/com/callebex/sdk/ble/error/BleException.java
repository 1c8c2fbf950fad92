/*
 * Checked exception that pairs a message with a BleError code, which getError returns as it was
 * passed to the constructor.
 */
package com.callebex.sdk.ble.error;

import com.callebex.sdk.service.ble.enumerator.BleError;

public class BleException extends Exception {
    private BleError error = BleError.UNKNOWN;

    public BleException(BleError error, String message) {
        super(message);
        this.error = error;
    }

    public BleError getError() {
        return error;
    }
}
