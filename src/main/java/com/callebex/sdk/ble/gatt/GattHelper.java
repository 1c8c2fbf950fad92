/*
 * Static helpers for the gatt package. One turns GATT status codes into readable names for log
 * lines; the other uses reflection to make the platform drop its cached service table for a
 * device.
 */
package com.callebex.sdk.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.lang.reflect.Method;

abstract class GattHelper {
    // Stack-level GATT status codes that BluetoothGatt does not expose as constants
    static String statusToString(int status) {
        // Codes that are not listed fall back to the number, for example 42 gives "Status: 42"
        // while 8 gives "GATT_CONN_TIMEOUT".
        switch (status) {
            case 8:
                return "GATT_CONN_TIMEOUT";
            case 19:
                return "GATT_CONN_TERMINATE_PEER_USER";
            case 22:
                return "GATT_CONN_TERMINATE_LOCAL_HOST";
            case 62:
                return "GATT_CONN_FAIL_ESTABLISH";
            case 129:
                return "GATT_INTERNAL_ERROR";
            case 133:
                return "GATT_ERROR";
            default:
                return "Status: " + status;
        }
    }

    static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // refresh is looked up by name at run time. A missing method or a throwing call is
            // caught and logged, and the method returns false.
            final Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                final boolean success = (Boolean) refresh.invoke(gatt);
                Log.d("Gatt", String.format("refreshDeviceCache : %b", success));
                return success;
            }
        } catch (final Exception e) {
            Log.e("Gatt", "An exception occurred while refreshing device: " + e.toString());
        }

        Log.d("Gatt", String.format("refreshDeviceCache : false"));
        return false;
    }
}
