/*
 * Receives the Bluetooth stack's GATT events for one device and feeds them back into GattManager's
 * operation queue. GattManager.connect creates each instance for a device and the operation that
 * triggered the connection. A successful connect starts service discovery, and discovery runs that
 * pending operation. When nothing else is queued, discovery also enqueues a notification
 * subscription whose descriptor write reports CONNECTED. Read, write, descriptor and RSSI
 * completions pass the result to the current operation when its type matches, then clear it and
 * call drive so the next queued operation starts.
 */
package com.callebex.sdk.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.callebex.sdk.ble.operation.CharacteristicRequest;
import com.callebex.sdk.ble.operation.GattOperation;
import com.callebex.sdk.ble.operation.NotifyOperation;
import com.callebex.sdk.ble.operation.ReadRequest;
import com.callebex.sdk.ble.operation.WriteOperation;
import com.callebex.sdk.ble.uuid.GattUuids;
import com.callebex.sdk.core.convert.HexUtils;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

class GattCallback extends BluetoothGattCallback {
    final GattManager manager;
    final BluetoothDevice device;
    final GattOperation operation;

    GattCallback(GattManager manager, BluetoothDevice device, GattOperation operation) {
        this.manager = manager;
        this.device = device;
        this.operation = operation;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        // A repeat report of the state already stored, with a success status, is dropped so
        // listeners are not told twice; a repeat with any other status is still processed.
        if (newState == this.manager.connectionState && status == BluetoothGatt.GATT_SUCCESS) {
            OtaLogger.log(Log.ERROR, "GattManager", "Android issue notifying twice same connection status " + ((newState == BluetoothGatt.STATE_DISCONNECTED) ? "Disconnected" : "Connected"));
            return;
        }
        // The state is stored before branching so that the next callback can be compared against
        // it.
        this.manager.connectionState = newState;

        // Status 133 (GATT_ERROR in GattHelper) takes precedence over newState. The gatt is
        // explicitly disconnected and closed, a cache refresh is attempted, and listeners hear
        // DISCONNECTED.
        if (status == 133) {
            OtaLogger.log(Log.ERROR, "GattManager", "Got the status 133 bug, closing gatt");
            this.manager.disconnect(this.device, false);
            GattHelper.refreshDeviceCache(gatt);
            this.manager.notifyConnectionState(BluetoothState.DISCONNECTED);
        } else if (newState == BluetoothGatt.STATE_CONNECTED) {
            OtaLogger.log(Log.INFO, "GattManager", "Gatt connected to device " + this.device.getAddress() + ", status: " + GattHelper.statusToString(status));
            // Operations run only after discovery. A false return here is only logged, and the
            // pending operation keeps waiting for discovery or its timeout.
            if (!gatt.discoverServices()) {
                OtaLogger.log(Log.ERROR, "GattManager", "Issue while discovering services on device " + this.device.getAddress() + ", status: " + GattHelper.statusToString(status));
            }
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            OtaLogger.log(Log.ERROR, "GattManager", "Disconnected from gatt server " + this.device.getAddress() + ", status: " + GattHelper.statusToString(status));
            // The link is already down, so disconnect skips gatt.disconnect() and only closes and
            // forgets the gatt.
            this.manager.disconnect(device, true);
            this.manager.notifyConnectionState(BluetoothState.DISCONNECTED);
        } else {
            OtaLogger.log(Log.ERROR, "GattManager", "TRANSIENT STATE, status: " + GattHelper.statusToString(status) + ", new state:" + ((newState == BluetoothGatt.STATE_CONNECTING) ? "CONNECTING" : "DISCONNECTING"));
            // CONNECTING and DISCONNECTING have no handling and end in an unchecked exception
            // thrown on the callback thread.
            throw new RuntimeException("TRANSIENT STATE, status: " + GattHelper.statusToString(status) + ", new state:" + newState);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        OtaLogger.log(Log.INFO, "GattManager", "onDescriptorWrite: " + descriptor.getCharacteristic().getUuid().toString());

        // A descriptor write finishes the current operation whatever its type, so the queue
        // advances before the UUID is checked.
        this.manager.setCurrentOperation(null);
        this.manager.drive();

        // Writing the notify characteristic's descriptor is the last step of connection setup in
        // onServicesDiscovered, so listeners are told CONNECTED only then.
        if (descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase(GattUuids.notifyCharacteristicUuid.toString())) {
            this.manager.notifyConnectionState(BluetoothState.CONNECTED);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        OtaLogger.log(Log.INFO, "GattManager", "onCharacteristicRead");

        // The instanceof check also rejects null. A result meant for another kind of operation is
        // discarded, but it still frees the queue.
        if (this.manager.currentOperation != null && this.manager.currentOperation instanceof CharacteristicRequest) {
            ((CharacteristicRequest) this.manager.currentOperation).onCharacteristicRead(characteristic);
        }

        this.manager.setCurrentOperation(null);
        this.manager.drive();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // 129 is GATT_INTERNAL_ERROR
        if (status == 129) {
            OtaLogger.log(Log.ERROR, "GattManager", "Gatt internal error detected, looking for services again!");
            // Discovery is simply restarted each time this status arrives, and the pending
            // operation waits for the next result.
            gatt.discoverServices();
            return;
        }

        OtaLogger.log(Log.INFO, "GattManager", "onServicesDiscovered");

        // handleGatt ignores the operation captured at connect time unless it is still current,
        // for example after a timeout has cleared it.
        this.manager.handleGatt(gatt, this.operation);

        // If discovery leaves the queue empty, a notification subscription is queued. enqueue
        // calls drive, which starts it only when no operation is current.
        if (this.manager.operationQueue.isEmpty()) {
            this.manager.enqueue(new NotifyOperation(this.device, GattUuids.serviceUuid, GattUuids.notifyCharacteristicUuid, GattUuids.clientCharacteristicConfig));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        OtaLogger.log(Log.INFO, "GattManager", "onCharacteristicWrite");

        if (this.manager.currentOperation != null && this.manager.currentOperation instanceof WriteOperation) {
            ((WriteOperation) this.manager.currentOperation).onCharacteristicWrite(characteristic);
        }

        this.manager.setCurrentOperation(null);
        this.manager.drive();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        OtaLogger.log(Log.INFO, "GattManager", "onCharacteristicChanged " + HexUtils.toHexString(characteristic.getValue()));

        // Notifications bypass the queue: they go straight to the one listener registered for that
        // UUID and leave currentOperation untouched.
        if (this.manager.characteristicListeners.containsKey(characteristic.getUuid())) {
            (this.manager.characteristicListeners.get(characteristic.getUuid())).onChanged(this.device.getAddress(), characteristic);
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);

        // RSSI results reach the current operation only if it is a ReadRequest; either way the
        // queue advances.
        if (this.manager.currentOperation != null && this.manager.currentOperation instanceof ReadRequest) {
            ((ReadRequest) this.manager.currentOperation).onRssiRead(rssi);
        }

        this.manager.setCurrentOperation(null);
        this.manager.drive();
    }
}
