package com.callebex.sdk.ble;

import com.callebex.sdk.ble.callback.LocationListener;
import com.callebex.sdk.ble.gatt.DataListener;

/**
 * Callback for readiness of two computed values from source
 */
class PairValueCallback implements DataListener {

    final BleManager manager;
    final LocationListener callback;

    PairValueCallback(BleManager bleManager, LocationListener callback) {
        manager = bleManager;
        this.callback = callback;
    }

    /**
     * The data must hold at least 4 bytes, or arraycopy throws. For example, bytes 12 3 7 0 decode
     * to first=12.3 and second=7.0. Bytes are read unsigned, so each value falls between 0 and
     * 280.5.
     */
    @Override
    public void onData(byte[] data) {
        // Decode data: each value is an integer part byte followed by a tenths byte
        byte[] firstBytes = new byte[2];
        byte[] secondBytes = new byte[2];
        System.arraycopy(data, 0, firstBytes, 0, 2);
        System.arraycopy(data, 2, secondBytes, 0, 2);
        float first = (firstBytes[0] & 0xFF) + ((firstBytes[1] & 0xFF) / 10f);
        float second = (secondBytes[0] & 0xFF) + ((secondBytes[1] & 0xFF) / 10f);
        manager.mainHandler.post(new PairValueDelivery(this, first, second));
    }

}
