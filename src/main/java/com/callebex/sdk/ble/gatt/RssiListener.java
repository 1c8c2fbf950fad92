package com.callebex.sdk.ble.gatt;

public interface RssiListener {
    void onRssi(int rssi);
}
