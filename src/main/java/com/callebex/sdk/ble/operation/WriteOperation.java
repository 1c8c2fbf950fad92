package com.callebex.sdk.ble.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.callebex.sdk.ble.gatt.CharacteristicListener;
import com.callebex.sdk.core.tool.OtaLogger;

import java.util.UUID;

/**
 * Writes a fixed byte value to one characteristic; the completion is reported through
 * onCharacteristicWrite.
 */
public class WriteOperation extends GattOperation {
    /* The logging tag */
    private static final String TAG = "GattCharacteristicWriteOperation";
    /* The service UUID */
    private final UUID serviceUuid;
    /* The characteristic UUID */
    private final UUID characteristicUuid;
    /* The listener holding the result of the operation */
    private final CharacteristicListener listener;
    /* The value to write */
    private final byte[] value;

    /**
     * Constructor
     *
     * @param device             The device on which to write
     * @param serviceUuid        The service UUID
     * @param characteristicUuid The characteristic UUID
     * @param value              The value to write
     * @param listener           The listener to notify
     */
    public WriteOperation(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value, CharacteristicListener listener) {
        super(device);
        this.listener = listener;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.value = value;
    }

    @Override
    public void performOperation(BluetoothGatt gatt) {
        OtaLogger.log(Log.DEBUG, TAG, "writing to " + uuidToString(characteristicUuid));
        // Unlike the read operation there is no null check: a null gatt, a missing service or a
        // missing characteristic throws NullPointerException here.
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid)
                .getCharacteristic(characteristicUuid);
        // The value must be set on the characteristic before writeCharacteristic, which sends
        // whatever value the characteristic holds at that moment.
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Notify the listener
     *
     * @param characteristic The characteristic that was written
     */
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        // The listener must be non-null; it receives the characteristic object, not just the
        // bytes.
        listener.onCharacteristic(characteristic);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
