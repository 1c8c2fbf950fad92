/*
 * GATT operation that subscribes to notifications from one characteristic. It turns notifications
 * on locally, then writes the enable value to the given descriptor so the peripheral starts
 * sending them. It is always enabled.
 */
package com.callebex.sdk.ble.operation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;

import java.util.UUID;

public class NotifyOperation extends GattOperation {

    private final UUID serviceUuid;
    private final UUID characteristicUuid;
    private final UUID descriptorUuid;

    public NotifyOperation(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid) {
        super(device);

        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.descriptorUuid = descriptorUuid;
    }

    @Override
    public void performOperation(BluetoothGatt gatt) {
        // When gatt is null or the service is absent it only logs an error: nothing is written.
        if (gatt != null && gatt.getService(serviceUuid) != null) {
            BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
            // The local switch only routes incoming notifications to the gatt callback. The
            // descriptor write below is what tells the peripheral to send them, so both steps are
            // needed.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        } else {
            OtaLogger.log(Log.ERROR, "GattSetNotificationOperation", "Cannot subscribe to notification now!");
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
