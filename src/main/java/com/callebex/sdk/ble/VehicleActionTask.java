/*
 * Sends a vehicle action to the connected device as two 19-byte GATT writes. Each write carries
 * the action code, one half of the virtual key token and two bytes of the key's OTA id. run builds
 * both packets first, then checks Bluetooth and registers the key and a VehicleActionEventCallback
 * as the manager's pending operation. After that it queues both writes as one batch and, when a
 * result is expected, hands the key to processKey. The callbacks receive this task, through which
 * they reach its OperationCallback.
 */
package com.callebex.sdk.ble;

import com.callebex.sdk.ble.callback.OperationCallback;
import com.callebex.sdk.ble.error.BleException;
import com.callebex.sdk.ble.gatt.OperationBatch;
import com.callebex.sdk.ble.operation.WriteOperation;
import com.callebex.sdk.ble.uuid.GattUuids;
import com.callebex.sdk.core.convert.HexUtils;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.VirtualKeyDao;

import java.nio.ByteBuffer;

class VehicleActionTask implements Runnable {
    final OperationCallback callback;
    final VirtualKey virtualKey;
    final BleManager manager;
    final boolean expectsResult;
    final VehicleAction action;
    final Key key;

    VehicleActionTask(BleManager manager, Key key, VehicleAction action, VirtualKey virtualKey, boolean expectsResult, OperationCallback callback) {
        this.manager = manager;
        this.virtualKey = virtualKey;
        this.key = key;
        this.action = action;
        this.expectsResult = expectsResult;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Operation will be done on two steps, step 1: Virtual key part 1; step 2: Virtual key part2
        byte[] packet1 = new byte[19];
        // Both packets share one layout: byte 0 is the action code, bytes 1-16 are a token half
        // and bytes 17-18 are two id bytes.
        byte[] packet2 = new byte[19];

        // Two bytes of the vehicle id are appended to each packet
        byte[] otaId = ByteBuffer.allocate(8).putLong(key.getOtaId()).array();

        // Build the two packets
        byte[] preamble1 = new byte[]{ (byte)action.getValue() };
        // The cast keeps only the low 8 bits of the action value.
        System.arraycopy(preamble1, 0, packet1, 0, 1);
        // The token half must decode to at least 16 bytes, or arraycopy throws; that exception is
        // not a BleException and is not caught below.
        System.arraycopy(HexUtils.fromHexString(virtualKey.getTokenPart1()), 0, packet1, 1, 16);
        // ByteBuffer writes the long big-endian, so bytes 4-5 are a middle pair. For id
        // 0x0102030405060708, packet1 ends with 05 06.
        System.arraycopy(otaId, 4, packet1, 17, 2);

        byte[] preamble2 = new byte[]{ (byte)action.getValue() };
        System.arraycopy(preamble2, 0, packet2, 0, 1);
        System.arraycopy(HexUtils.fromHexString(virtualKey.getTokenPart2()), 0, packet2, 1, 16);
        // Bytes 6-7 are the low two bytes of the id. In the same example, packet2 ends with 07 08.
        System.arraycopy(otaId, 6, packet2, 17, 2);

        try {
            // Ensure that Bluetooth is enabled back
            manager.ensureBluetoothEnabled();

            // Setup listeners and callbacks
            manager.beginOperation();
            manager.currentKey = key;
            // The key and the pending operation are set before any write is queued.
            manager.pendingOperation = new VehicleActionEventCallback(this, expectsResult, action, 7000);

            // Send the virtual key
            OperationBatch batch = new OperationBatch();
            batch.addOperation(new WriteOperation(manager.bluetoothDevice, GattUuids.serviceUuid, GattUuids.tokenPart1Uuid, packet1, new TokenPart1Callback(this)));
            batch.addOperation(new WriteOperation(manager.bluetoothDevice, GattUuids.serviceUuid, GattUuids.tokenPart2Uuid, packet2, new TokenPart2Callback(this)));
            // One batch holds both writes, part 1 ahead of part 2, each with its own callback.
            manager.gattManager.enqueueAll(batch);
            // A VehicleActionCallback for this task is attached only when a result is expected.
            if(expectsResult) {
                manager.processKey(key, new VehicleActionCallback(this));
            }
        } catch (BleException e) {
            // The token was not sent, so it is stored again for the next action.
            new VirtualKeyDao().insert(virtualKey);
            // Only BleException is caught. The error goes to the caller's OperationCallback under
            // the tag doVehicleAction.
            manager.notifyError("doVehicleAction", callback, e);
        }
    }

}
