// Stand-in for the car's BLE module (a device, not rebuilt): a plain peer with the GATT profile the
// SDK uses (GattUuids) and the module's protocol and state, free of any Bluetooth host. A host
// carries its traffic: it shows advertisement(), offers services() (reads take the
// characteristics' current values), passes each characteristic write to onWrite and sends what the
// module hands to its Radio as notifications. The module checks the two token writes against the
// tokens of the key it was given, asks for the RTC time when it has none, answers with events
// (accepted and completed, or refused), and its doors and engine follow the actions it accepts.
package com.callebex.vehicle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.callebex.sdk.ble.uuid.GattUuids;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class VehicleModule {

    /** The host's link: sends one notification of the characteristic with this value. */
    public interface Radio {
        void notify(UUID characteristic, byte[] value);
    }

    // Event statuses (EventByte.StatusExtended)
    private static final int OK = 0x04, DONE = 0x07, REVOKED = 0x03, INVALID_KEY = 0x02, NO_TIME_SET = 0x0D;

    private final String name;
    private final long keyId;
    private final Set<String> tokens = new HashSet<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private Radio radio;
    private byte[] tokenPart1;
    private int actionId;
    private byte[] random = new byte[4];

    public boolean doorsLocked = true;
    public boolean engineEnabled = false;
    public boolean timeSet = true;
    public int rssi = -60;

    public VehicleModule(String bluetoothName, long keyId) {
        this.name = bluetoothName;
        this.keyId = keyId;
        BluetoothGattService main = new BluetoothGattService(GattUuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        main.addCharacteristic(notifying(GattUuids.commandUuid));
        main.addCharacteristic(notifying(GattUuids.dataUuid));
        main.addCharacteristic(characteristic(GattUuids.versionUuid, BluetoothGattCharacteristic.PROPERTY_READ));
        main.addCharacteristic(characteristic(GattUuids.tokenPart1Uuid, BluetoothGattCharacteristic.PROPERTY_WRITE));
        main.addCharacteristic(characteristic(GattUuids.tokenPart2Uuid, BluetoothGattCharacteristic.PROPERTY_WRITE));
        // csm 12.0, ble 8.2
        main.getCharacteristic(GattUuids.versionUuid).setValue(new byte[]{12, 0, 8, 2});
        BluetoothGattService data = new BluetoothGattService(GattUuids.dataService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data.addCharacteristic(characteristic(GattUuids.synthesisCharacteristic, BluetoothGattCharacteristic.PROPERTY_READ));
        data.addCharacteristic(characteristic(GattUuids.secondSynthesisCharacteristic, BluetoothGattCharacteristic.PROPERTY_READ));
        data.addCharacteristic(characteristic(GattUuids.gpsPositionCharacteristic, BluetoothGattCharacteristic.PROPERTY_READ));
        services.add(main);
        services.add(data);
        updateRecords();
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic c = characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        c.addDescriptor(new BluetoothGattDescriptor(GattUuids.clientCharacteristicConfig, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Gives the module one token of its key (two 32-hex-digit parts). */
    public void allow(String tokenPart1, String tokenPart2) {
        tokens.add((tokenPart1 + tokenPart2).toLowerCase());
    }

    public void setRadio(Radio radio) {
        this.radio = radio;
    }

    public List<BluetoothGattService> services() {
        return services;
    }

    /** Scan record: the local name, then maker data with the version (8.2) at 25-28 and the battery at 29. */
    public byte[] advertisement() {
        byte[] adv = new byte[31];
        byte[] text = name.getBytes();
        adv[0] = (byte) (text.length + 1);
        adv[1] = 0x09;
        System.arraycopy(text, 0, adv, 2, text.length);
        adv[text.length + 2] = (byte) (28 - text.length);
        adv[text.length + 3] = (byte) 0xFF;
        adv[26] = 8;
        adv[28] = 2;
        adv[29] = 100;
        return adv;
    }

    /** A write from the SDK on one of the module's characteristics. */
    public synchronized void onWrite(UUID uuid, byte[] value) {
        if (uuid.equals(GattUuids.tokenPart1Uuid)) {
            tokenPart1 = value;
        } else if (uuid.equals(GattUuids.tokenPart2Uuid)) {
            onToken(tokenPart1, value);
            tokenPart1 = null;
        } else if (uuid.equals(GattUuids.commandUuid) && value.length > 0) {
            if (value[0] == 1) { // ask challenge → new challenge [02, random, time set flag]
                random = ByteBuffer.allocate(4).putInt((int) System.nanoTime()).array();
                send(GattUuids.commandUuid, new byte[]{2, random[0], random[1], random[2], random[3], (byte) (timeSet ? 1 : 0)});
            } else if (value[0] == 3) { // set challenge [03, secured time]; all zeros is no time
                timeSet = value.length > 1 && !Arrays.equals(Arrays.copyOfRange(value, 1, value.length), new byte[value.length - 1]);
                send(GattUuids.commandUuid, new byte[]{3, random[0], random[1], random[2], random[3], (byte) (timeSet ? 1 : 0)});
            }
        }
    }

    private void onToken(byte[] part1, byte[] part2) {
        if (part1 == null || part2 == null || part1.length != 19 || part2.length != 19 || part1[0] != part2[0]) {
            return;
        }
        int action = part1[0] & 0xFF;
        int op = action == 0x06 ? 0x02 : action == 0x03 || action == 0x04 ? 0x04 : action;
        byte[] id = ByteBuffer.allocate(8).putLong(keyId).array();
        String token = hex(Arrays.copyOfRange(part1, 1, 17)) + hex(Arrays.copyOfRange(part2, 1, 17));
        boolean ownKey = part1[17] == id[4] && part1[18] == id[5] && part2[17] == id[6] && part2[18] == id[7];
        actionId++;
        if (!ownKey || !tokens.contains(token)) {
            event(op, INVALID_KEY);
        } else if (!timeSet) {
            event(op, NO_TIME_SET);
        } else {
            switch (action) {
                case 0x01: doorsLocked = true; break;
                case 0x02: doorsLocked = false; engineEnabled = true; break; // unlock with auth start
                case 0x06: doorsLocked = false; break;
                case 0x03: engineEnabled = true; break;
                case 0x04: engineEnabled = false; break;
            }
            updateRecords();
            event(op, action == 0x04 ? REVOKED : OK);
            if (op == 0x01 || op == 0x02) {
                event(op, DONE);
            }
        }
    }

    /** An action done outside a call (a key fob, the car itself): the state follows, and an event is sent. */
    public synchronized void lockedOutside(boolean locked) {
        doorsLocked = locked;
        updateRecords();
        actionId++;
        event(locked ? 0x01 : 0x02, DONE);
    }

    private void event(int op, int status) {
        send(GattUuids.dataUuid, new byte[]{0, (byte) op, (byte) status, (byte) actionId});
    }

    private void send(UUID characteristic, byte[] value) {
        if (radio != null) {
            radio.notify(characteristic, value);
        }
    }

    /** Synthesis (20 bytes, XOR checksum in byte 0, one part) and GPS record, as the SDK reads them. */
    private void updateRecords() {
        byte[] s = new byte[21];
        s[3] = (byte) 0xE8; s[2] = 0x03;           // 1000 km
        s[4] = 50;                                 // energy
        s[9] = s[10] = s[11] = s[12] = (byte) 0xFF; // now
        s[13] = (byte) ((doorsLocked ? 0x10 : 0) | (engineEnabled ? 0x08 : 0));
        s[15] = 124;                               // 12.4 V
        s[17] = 1;
        for (int i = 1; i < 20; i++) s[0] ^= s[i];
        services.get(1).getCharacteristic(GattUuids.synthesisCharacteristic).setValue(s);
        services.get(1).getCharacteristic(GattUuids.gpsPositionCharacteristic).setValue(
                ByteBuffer.allocate(12).putFloat(2.35f).putFloat(48.85f).putInt((int) (System.currentTimeMillis() / 1000)).array());
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }
}
