package com.callebex.sdk.ble.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.callebex.sdk.ble.gatt.DataListener;
import com.callebex.sdk.core.tool.OtaLogger;

import java.util.UUID;

/**
 * Queues a read of one characteristic on the given service; the read value is delivered later
 * through onCharacteristicRead, not from performOperation.
 */
public class CharacteristicRequest extends GattOperation {
    /* Logging tag */
    private static final String TAG = "GattCharacteristicReadOperation";
    /* The service UUID */
    private final UUID serviceUuid;
    /* The characteristic UUID */
    private final UUID characteristicUuid;
    /* The listener holding the result of the operation */
    private final DataListener listener;

    /**
     * Instantiates a new Read operation.
     *
     * @param device         the device
     * @param serviceUuid        the service UUID
     * @param characteristicUuid the characteristic UUID
     * @param listener           the listener
     */
    public CharacteristicRequest(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, DataListener listener) {
        super(device);
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.listener = listener;
    }

    @Override
    public void performOperation(BluetoothGatt gatt) {
        OtaLogger.log(Log.DEBUG, TAG, "reading from " + uuidToString(characteristicUuid));
        // If the GATT handle is missing or the service was not discovered, the read is skipped and
        // only logged, so the listener is never called for this operation.
        if (gatt != null && gatt.getService(serviceUuid) != null) {
            // A null characteristic is passed as is when the service lacks the characteristic
            // UUID.
            gatt.readCharacteristic(gatt.getService(serviceUuid).getCharacteristic(characteristicUuid));
        } else {
            OtaLogger.log(Log.ERROR, TAG, "Cannot read characteristic now!");
        }
    }

    /**
     * Notify the listener
     *
     * @param characteristic the characteristic that is read
     */
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        // The listener must be non-null; there is no null check here, unlike the RSSI operation.
        listener.onData(characteristic.getValue());
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
