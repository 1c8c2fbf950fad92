/*
 * Robolectric shadow of BluetoothGatt that links the SDK's GATT calls to a VehicleModule.
 * advertise stores the module, installs a connection interceptor on a fixed device address, wires
 * the module's notifications and delivers its scan result. Every overridden call returns at once
 * and runs the base shadow's behaviour later on the single "air" thread. Since that executor runs
 * one task at a time in submission order, requests, module reactions and notifications complete in
 * the order they were issued, and afterTraffic can queue a step behind them. The module and link
 * are static, so each advertise replaces them for every gatt.
 */
package com.callebex.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.callebex.vehicle.VehicleModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the vehicle module stand-in (stubs/com/callebex/vehicle/VehicleModule): a
 * BluetoothGatt shadow that hands the SDK's writes to the module and, like a real stack, answers
 * every request and sends the module's notifications later, on its own thread (the plain shadow
 * answers inside the call).
 */
@Implements(BluetoothGatt.class)
public class ShadowVehicleGatt extends ShadowBluetoothGatt {

    /**
     * Single thread: tasks run one at a time in the order submitted, which keeps replies ordered
     * like a real link.
     */
    private static final ExecutorService air = Executors.newSingleThreadExecutor();
    private static VehicleModule module;
    /**
     * Set only when a connection is made; notifications use it, so the module can notify only
     * after connecting.
     */
    private static BluetoothGatt link;

    /** Puts the module on the air: it answers the SDK's connection and shows its advertisement to the running scans. */
    public static void advertise(VehicleModule vehicle) {
        module = vehicle;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A fixed address, so every advertised module is the same remote device.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // On connection the gatt is recorded, every service of the module becomes discoverable
        // with notification allowed on each characteristic, and only then is the connection
        // reported.
        shadowOf(device).setGattConnectionInterceptor(gatt -> air.execute(() -> {
            link = gatt;
            ShadowVehicleGatt shadow = Shadow.extract(gatt);
            for (BluetoothGattService service : vehicle.services()) {
                shadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) shadow.allowCharacteristicNotification(c);
            }
            shadow.notifyConnection(device.getAddress());
        }));
        vehicle.setRadio((uuid, value) -> air.execute(() -> {
            // Only characteristics of the module's first service can be notified; a uuid from
            // another service finds no characteristic.
            BluetoothGattCharacteristic c = vehicle.services().get(0).getCharacteristic(uuid);
            c.setValue(value);
            ((ShadowVehicleGatt) Shadow.extract(link)).getGattCallback().onCharacteristicChanged(link, c);
        }));
        // Built from the module's advertisement bytes and RSSI; results are delivered on the
        // calling thread, not on air.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(vehicle.advertisement()), vehicle.rssi, 0);
        // Iterates over a copy so a callback that stops the scan while handling the result does
        // not change the list being iterated.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Runs after all the traffic sent so far. */
    static void afterTraffic(Runnable step) {
        // Queued on the same executor, so the step runs after every task already submitted.
        air.execute(step);
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        air.execute(super::discoverServices);
        // Accepts at once as a real stack does; the result callback comes later from the air
        // thread.
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        air.execute(() -> super.writeDescriptor(descriptor));
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Captured before queuing so a later setValue by the SDK does not change what the module
        // receives.
        byte[] value = characteristic.getValue();
        air.execute(() -> {
            super.writeCharacteristic(characteristic);
            // The base shadow's write callback comes first, and any notification the module sends
            // in reply is queued after it.
            module.onWrite(characteristic.getUuid(), value);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        air.execute(() -> super.readCharacteristic(characteristic));
        return true;
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        air.execute(() -> {
            // Read from the module when the task runs, not when the SDK asks.
            setRssi(module.rssi);
            super.readRemoteRssi();
        });
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        // Queued like the other requests, so it is handled after any traffic already sent.
        air.execute(super::disconnect);
    }
}
