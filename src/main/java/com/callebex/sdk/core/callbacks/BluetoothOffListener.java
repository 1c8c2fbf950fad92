/*
 * Single-method callback that implementers supply to receive onBluetoothOff notifications.
 */
package com.callebex.sdk.core.callbacks;

public interface BluetoothOffListener
{
    public void onBluetoothOff();
}
