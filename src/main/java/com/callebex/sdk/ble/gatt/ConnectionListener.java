/*
 * Callback for connection events; GattManager calls it for every registered key.
 */
package com.callebex.sdk.ble.gatt;

public interface ConnectionListener {
    void onConnected();

    void onDisconnected();
}
