/*
 * Drives the SDK service's Bluetooth jobs under Robolectric against a VehicleModule whose GATT is
 * served through ShadowVehicleGatt. Each test starts with Bluetooth LE present, scan and connect
 * permissions granted, the adapter on, the server and service started, a key in use, and a car
 * that accepts that key's stored token pairs. SDK callbacks append short strings to the shared
 * calls list. Tests then block on one string with await and assert on the car's fields or on the
 * exact order of everything recorded. Connecting needs a scan and an advertised car first; actions
 * sent before a connection report NOT_CONNECTED.
 */
package com.callebex.sdk.ble;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.callebex.sdk.SdkTestHost;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.VehicleSynthesisDao;
import com.callebex.sdk.database.dao.VirtualKeyDao;
import com.callebex.sdk.ble.uuid.GattUuids;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.ble.callback.*;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.callback.UseKeyCallback;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import com.callebex.vehicle.VehicleModule;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BLE jobs, from the started app with an enabled key in use, against the vehicle module stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVehicleGatt.class)
public class BleJobsTest {

    private CalleBexService sdk;
    private VehicleModule car;
    /**
     * Token rows stored for the key in use at setup; later tests reuse the first row's Bluetooth
     * name to build other cars.
     */
    private List<VirtualKey> given;
    private long keyId;
    private long vehicleId;
    /**
     * A copy-on-write list lets callbacks add entries while the test thread runs contains or
     * toString on it, without a ConcurrentModificationException.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void startTheAppWithAKeyInUse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SdkTestHost.startServer();
        sdk = SdkTestHost.startService();
        OtaKey key = SdkTestHost.keyInUse(sdk);
        keyId = key.getOtaId();
        vehicleId = key.getVehicle().getOtaId();
        // The key server gave the car's module the key's tokens.
        given = new VirtualKeyDao().findAll();
        // A new module accepts no token until allow is called, so each stored token pair is
        // registered next; aTokenTheCarWasNotGivenIsRefused skips this step.
        car = new VehicleModule(given.get(0).getBluetoothName(), keyId);
        for (VirtualKey token : given) car.allow(token.getTokenPart1(), token.getTokenPart2());
    }

    /**
     * Matches by string equality, so await("data") matches only a bare "data" entry such as the
     * one lock() records, never "data false".
     */
    private void await(String call) {
        SdkTestHost.await(() -> calls.contains(call));
    }

    private void record(Object call) {
        // BleError values are recorded in their string form, e.g. "NOT_CONNECTED", which is what
        // await and the ordered list assertions compare against.
        calls.add(String.valueOf(call));
    }

    /**
     * The car is advertised only after the scan has started, and connect is called only once
     * "found" is recorded. aCarOutOfReachTimesOut shows that connecting to a car that was never
     * found reports DEVICE_NOT_FOUND.
     */
    private void connect() {
        sdk.scan(new BleScanCallback() {
            public void onDeviceFound() { record("found"); }
            public void onBleError(BleError e) { record(e); }
        });
        ShadowVehicleGatt.advertise(car);
        await("found");
        sdk.connect(new BleConnectionCallback() {
            public void onConnected() { record("connected"); }
            public void onBleError(BleError e) { record(e); }
        });
        await("connected");
    }

    /**
     * Each call builds a fresh callback. It records "locked true" or "locked false", and a bare
     * "data" for every vehicle data update.
     */
    private BleLockDoorsCallback lock() {
        return new BleLockDoorsCallback() {
            public void onLockingDoors() { record("locking"); }
            public void onLockPerformed(boolean locked) { record("locked " + locked); }
            public void onVehicleDataUpdated(OtaVehicleData data) { record("data"); }
            public void onBleError(BleError e) { record(e); }
        };
    }

    /** A single-shot key of two tokens, created and used through the SDK, its tokens used up by two actions. */
    private void useUpASingleShotKey() {
        SdkTestHost.Reply<CreateKeyCallback> created = SdkTestHost.reply(CreateKeyCallback.class);
        // The key is valid for one day, belongs to the same vehicle, holds two tokens and is
        // enabled at once.
        sdk.createKey(new OtaKeyRequest.CreateKeyBuilder(DateTime.now().plusDays(1)).setVehicleId(vehicleId)
                .setTokenNumber(2).setEnableNow(true).create(), created.callback);
        // The first argument passed to onCreateKey is the created key.
        OtaKey key = (OtaKey) created.await("onCreateKey")[0];
        SdkTestHost.Reply<UseKeyCallback> used = SdkTestHost.reply(UseKeyCallback.class);
        sdk.useKey(key, used.callback);
        used.await("onKeyUsed");
        // The car is rebuilt for the new key's id and allowed every token row now stored, so it
        // accepts the new key's tokens.
        car = new VehicleModule(given.get(0).getBluetoothName(), key.getOtaId());
        for (VirtualKey token : new VirtualKeyDao().findAll()) car.allow(token.getTokenPart1(), token.getTokenPart2());
        sdk.lockDoors(false, lock()); // not sent: no token used
        await("NOT_CONNECTED");
        connect();
        // The lock and then the unlock each use one token, so none of the two is left; the earlier
        // NOT_CONNECTED lock left both in place.
        sdk.lockDoors(false, lock());
        await("locked true");
        sdk.unlockDoors(false, new BleUnlockDoorsCallback() {
            public void onUnlockPerformed(boolean unlocked) { record("unlocked " + unlocked); }
            public void onBleError(BleError e) { record(e); }
        });
        await("unlocked true");
        // Cleared so the calling test sees only what happens after the tokens are used up.
        calls.clear();
    }

    @Test
    public void scanConnectAndDisconnect() {
        connect();
        assertTrue(sdk.isConnectedToVehicle());
        // Connected, the service runs in the foreground with the app's notification, on a channel the device has.
        assertNotNull(sdk.getSystemService(NotificationManager.class)
                .getNotificationChannel(shadowOf(sdk).getLastForegroundNotification().getChannelId()));
        sdk.disconnect(new BleDisconnectionCallback() {
            public void onDisconnected() { record("disconnected"); }
            public void onBleError(BleError e) { record(e); }
        });
        await("disconnected");
        // The service reports DISCONNECTED once the disconnect callback has fired.
        assertEquals(BluetoothState.DISCONNECTED, sdk.getBluetoothState());
        assertEquals("[found, connected, disconnected]", calls.toString());
    }

    @Test
    public void eachActionReachesTheCarAndItsCallback() {
        connect();
        sdk.unlockDoors(true, new BleUnlockDoorsCallback() {
            public void onUnlockingDoors() { record("unlocking"); }
            public void onUnlockPerformed(boolean unlocked) { record("unlocked " + unlocked); }
            // Records whether the doors read as locked; after this unlock the expected entry is
            // "data false".
            public void onVehicleDataUpdated(OtaVehicleData data) { record("data " + data.isDoorsLocked()); }
            public void onBleError(BleError e) { record(e); }
        });
        await("unlocked true");
        await("data false"); // the action ends with the data read after it
        assertFalse(car.doorsLocked);
        // An unlock with true as its first argument leaves the car's engine enabled. The
        // three-argument unlock in the time test leaves it off.
        assertTrue(car.engineEnabled);
        sdk.lockDoors(true, lock());
        await("locked true");
        await("data"); // the action ends with the data read after it
        assertTrue(car.doorsLocked);
        // csm 12: the three-argument unlock asks for the unlock without auth start (0x06)
        sdk.unlockDoors(false, false, new BleUnlockDoorsCallback() {
            public void onUnlockPerformed(boolean unlocked) { record("unlocked3 " + unlocked); }
            public void onBleError(BleError e) { record(e); }
        });
        await("unlocked3 true");
        assertFalse(car.doorsLocked);
        sdk.enableEngine(false, new BleEnableEngineCallback() {
            public void onEnableEngine() { record("enabled"); }
            public void onBleError(BleError e) { record(e); }
        });
        await("enabled");
        assertTrue(car.engineEnabled);
        sdk.disableEngine(false, new BleDisableEngineCallback() {
            public void onDisableEngine() { record("disabled"); }
            public void onBleError(BleError e) { record(e); }
        });
        await("disabled");
        assertFalse(car.engineEnabled);
        sdk.unnamedActionOne(false, new BleUnnamedActionOneCallback() {
            public void onUnnamedActionOne() { record("1"); }
            public void onBleError(BleError e) { record(e); }
        });
        await("1");
        sdk.unnamedActionTwo(false, new BleUnnamedActionTwoCallback() {
            public void onUnnamedActionTwo() { record("2"); }
            public void onBleError(BleError e) { record(e); }
        });
        await("2");
        sdk.unnamedActionThree(false, new BleUnnamedActionThreeCallback() {
            public void onUnnamedActionThree() { record("3"); }
            public void onBleError(BleError e) { record(e); }
        });
        await("3");
        sdk.unnamedActionFour(false, new BleUnnamedActionFourCallback() {
            public void onUnnamedActionFour() { record("4"); }
            public void onBleError(BleError e) { record(e); }
        });
        await("4");
        sdk.unnamedActionFive(false, new BleUnnamedActionFiveCallback() {
            public void onUnnamedActionFive() { record("5"); }
            public void onBleError(BleError e) { record(e); }
        });
        await("5");
        sdk.unnamedActionSix(false, new BleUnnamedActionSixCallback() {
            public void onUnnamedActionSix() { record("6"); }
            public void onBleError(BleError e) { record(e); }
        });
        await("6");
        // Vehicle data entries are dropped so the ordered assertion covers only the action
        // callbacks.
        calls.removeIf(call -> call.startsWith("data"));
        assertEquals("[found, connected, unlocking, unlocked true, locking, locked true, unlocked3 true,"
                + " enabled, disabled, 1, 2, 3, 4, 5, 6]", calls.toString());
    }

    @Test
    public void aCarWithoutTimeGetsItFromTheKeyServerAndTheActionIsSentAgain() {
        // A car without time makes the first attempt fail, which starts the time fetch from the
        // key server.
        car.timeSet = false;
        connect();
        sdk.unlockDoors(false, false, new BleUnlockDoorsCallback() {
            public void onUnlockingDoors() { record("unlocking"); }
            public void onUnlockPerformed(boolean unlocked) { record("unlocked " + unlocked); }
            public void onBleError(BleError e) { record(e); }
        });
        await("unlocked true");
        assertTrue(car.timeSet);
        // sent again as the same variant: unlocked without auth start
        assertFalse(car.doorsLocked);
        assertFalse(car.engineEnabled);
        // The retry is not visible to the caller: the list holds one "unlocking" and one result,
        // and no error.
        assertEquals("[found, connected, unlocking, unlocked true]", calls.toString());
    }

    @Test
    public void vehicleDataRssiAndStateQueries() {
        connect();
        sdk.getVehicleData(new BleVehicleDataCallback() {
            public void onVehicleDataUpdated(OtaVehicleData data) { record("data " + data.isDoorsLocked()); }
            public void onBleError(BleError e) { record(e); }
        });
        // The first read reports locked doors and stores one synthesis row, which the loop's count
        // starts from.
        await("data true");
        assertTrue(sdk.getLastVehicleData().isDoorsLocked());
        // A second part: the checksum covers both parts, so a corrupt one is refused and not stored.
        for (byte last : new byte[]{8, 7}) {
            byte[] first = car.services().get(1).getCharacteristic(GattUuids.synthesisCharacteristic).getValue();
            first[20] = 1;
            car.services().get(1).getCharacteristic(GattUuids.secondSynthesisCharacteristic).setValue(new byte[]{7, last, 0});
            sdk.getVehicleData(new BleVehicleDataCallback() {
                public void onVehicleDataUpdated(OtaVehicleData data) { record("data2 " + data.isDoorsLocked()); }
                public void onBleError(BleError e) { record(e); }
            });
            // With 8 the read ends in BleError.UNKNOWN and the row count stays 1. With 7 it
            // reports "data2 true" and a second row is stored, so the count is 2.
            await(last == 8 ? BleError.UNKNOWN.name() : "data2 true");
            assertEquals(last == 8 ? 1 : 2, new VehicleSynthesisDao().findAll().size());
        }
        // The car reports this RSSI. The expected string joins it with the transmit power the read
        // returns, giving "-42/100".
        car.rssi = -42;
        sdk.readRssi(new BleReadRssiCallback() {
            public void onRssiRead(int rssi, int txPower) { record(rssi + "/" + txPower); }
            public void onBleError(BleError e) { record(e); }
        });
        await("-42/100");
        sdk.stopReadRssi();
        // Stopping the RSSI reads leaves no operation in progress and keeps the link CONNECTED.
        assertFalse(sdk.isOperationInProgress());
        assertEquals(BluetoothState.CONNECTED, sdk.getBluetoothState());
    }

    @Test
    public void bleListenersGetStateChangesAndActionsDoneOutsideACall() {
        sdk.registerBleEvents(1, new BleListener() {
            public void onActionPerformed(OtaOperation operation, OtaState state) { record(operation + " " + state); }
            public void onBluetoothStateChanged(BluetoothState now, BluetoothState before) { record(before + ">" + now); }
        });
        connect();
        car.lockedOutside(false);
        await("UNLOCK_DOORS COMPLETED");
        // The listener sees scanning fall back to DISCONNECTED once the car is found, before
        // connecting starts. The ordered list fixes how these entries interleave with the scan and
        // connect callbacks.
        assertEquals("[found, DISCONNECTED>SCANNING, SCANNING>DISCONNECTED, DISCONNECTED>CONNECTING, CONNECTING>CONNECTED,"
                + " connected, UNLOCK_DOORS COMPLETED]", calls.toString());
        assertFalse(sdk.getLastVehicleData().isDoorsLocked());
    }

    @Test
    public void withItsTokensUsedUpAKeyGetsTokensEmpty() {
        useUpASingleShotKey();
        sdk.lockDoors(true, lock());
        // Asserted without await: the empty-token error is recorded before lockDoors returns.
        assertEquals("[TOKENS_EMPTY]", calls.toString());
        // The app starts again: its BLE manager comes from the key in use, which has no token left.
        sdk = SdkTestHost.startService();
        sdk.scan(new BleScanCallback() {
            public void onDeviceFound() { record("found"); }
            public void onBleError(BleError e) { record(e); }
        });
        sdk.lockDoors(true, lock());
        sdk.getVehicleData(new BleVehicleDataCallback() {
            public void onVehicleDataUpdated(OtaVehicleData data) { record("data"); }
            public void onBleError(BleError e) { record(e); }
        });
        sdk.readRssi(new BleReadRssiCallback() {
            public void onRssiRead(int rssi, int txPower) { record("rssi"); }
            public void onBleError(BleError e) { record(e); }
        });
        sdk.stopReadRssi();
        assertFalse(sdk.isOperationInProgress());
        // One error from the lock before the restart, then one each from the scan, the lock, the
        // data read and the RSSI read, making five. stopReadRssi has no callback.
        assertEquals("[TOKENS_EMPTY, TOKENS_EMPTY, TOKENS_EMPTY, TOKENS_EMPTY, TOKENS_EMPTY]", calls.toString());
    }

    @Test
    public void bluetoothOffIsReported() {
        connect();
        // The adapter is turned off after the connection is made, so the service still holds a
        // link when the lock is sent.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        sdk.lockDoors(true, lock());
        await("BLUETOOTH_OFF");
        sdk.disconnect(new BleDisconnectionCallback() {
            public void onDisconnected() { record("disconnected"); }
            public void onBleError(BleError e) { record("disconnect " + e); }
        });
        // Disconnect also reports BLUETOOTH_OFF through its error callback, yet the state still
        // ends as DISCONNECTED.
        await("disconnect BLUETOOTH_OFF");
        assertEquals(BluetoothState.DISCONNECTED, sdk.getBluetoothState());
    }

    @Test
    public void aTokenTheCarWasNotGivenIsRefused() {
        // A module that was allowed no token, so the lock is refused with KEY_INVALID and the
        // doors stay locked.
        car = new VehicleModule(given.get(0).getBluetoothName(), keyId);
        connect();
        sdk.lockDoors(false, lock());
        await("KEY_INVALID");
        assertTrue(car.doorsLocked);
        assertEquals("[found, connected, KEY_INVALID]", calls.toString());
    }

    @Test
    public void aCarOutOfReachTimesOut() {
        // No scan was run and no car was advertised, so connect has no device and reports
        // DEVICE_NOT_FOUND.
        sdk.connect(new BleConnectionCallback() {
            public void onConnected() { record("connected"); }
            public void onBleError(BleError e) { record(e); }
        });
        await("DEVICE_NOT_FOUND");
    }
}
