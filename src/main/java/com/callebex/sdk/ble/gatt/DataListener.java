/*
 * Callback that receives a raw byte array of data.
 */
package com.callebex.sdk.ble.gatt;

public interface DataListener {
    void onData(byte[] data);
}
