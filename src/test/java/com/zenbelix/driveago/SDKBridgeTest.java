/*
 * Calls SDKBridge's methods with JavaScript-style callbacks on the started app. startTheApp
 * enables Bluetooth LE, grants the scan and connect permissions, switches the adapter on and
 * starts the server and the service. ShadowVehicleGatt lets a VehicleModule car be advertised and
 * driven. Callback calls are kept as strings in answers in call order, events() renders the events
 * JavaScript received, and act waits until each BLE action and the vehicle data read that follows
 * it are over.
 */
package com.zenbelix.driveago;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.callebex.keyserver.KeyServer;
import com.callebex.sdk.SdkTestHost;
import com.callebex.sdk.ble.ShadowVehicleGatt;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.dao.VirtualKeyDao;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.vehicle.VehicleModule;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** SDKBridge's methods called as JavaScript calls them, on the started app, against the key server and car stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVehicleGatt.class)
public class SDKBridgeTest {

    private MainApplication app;
    private KeyServer server;
    private SDKBridge bridge;
    private DeviceEventManagerModule.RCTDeviceEventEmitter js;
    private CalleBexService sdk;
    /**
     * A copy-on-write list, so callbacks can add to it while the test polls its size.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    @Before
    public void startTheApp() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        server = SdkTestHost.startServer();
        ReactNativeHost host = app.getReactNativeHost();
        bridge = host.getNativeModule(SDKBridge.class);
        js = host.getReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        sdk = SdkTestHost.startService();
    }

    /** A JavaScript callback: its call is kept as label('string', value, ...). */
    private Callback answer(String label) {
        // For label "token" and arguments "" and "abc", this records token('', 'abc'); values that
        // are not strings are written with String.valueOf, so null becomes null.
        return args -> answers.add(Arrays.stream(args).map(a -> a instanceof String ? "'" + a + "'" : String.valueOf(a))
                .collect(Collectors.joining(", ", label + "(", ")")));
    }

    /** The events JavaScript got, as name or name{data}. */
    private String events() {
        return js.getEmittedEvents().stream()
                .map(e -> e.name + (e.data == null ? "" : ((WritableMap) e.data).toHashMap().toString()))
                .collect(Collectors.toList()).toString();
    }

    private void awaitEvent(String name) {
        try {
            SdkTestHost.await(() -> js.getEmittedEvents().stream().anyMatch(e -> e.name.equals(name)));
        } catch (AssertionError timedOut) {
            // On timeout, the failure lists the events that did arrive.
            throw new AssertionError("no " + name + " in " + events());
        }
    }

    /**
     * A BLE method, its event, then the vehicle data read that ends each action: the action's own read can still be
     * under way when its last event has come, so a read of the test's own, refused while another is, waits for it.
     */
    private void act(Runnable method, String event) {
        method.run();
        awaitEvent(event);
        SdkTestHost.await(() -> !sdk.isOperationInProgress());
        // Starts as OPERATION_IN_PROGRESS so the loop runs at least once; each attempt resets it
        // to null and waits for a data or error answer.
        AtomicReference<Object> read = new AtomicReference<>(BleError.OPERATION_IN_PROGRESS);
        // Retries while the read is refused because another operation is still running.
        while (read.get() == BleError.OPERATION_IN_PROGRESS) {
            read.set(null);
            sdk.getVehicleData(new BleVehicleDataCallback() {
                public void onVehicleDataUpdated(OtaVehicleData data) { read.set(data); }
                public void onBleError(BleError error) { read.set(error); }
            });
            SdkTestHost.await(() -> read.get() != null);
        }
    }

    @Test
    public void restMethodsAuthenticateAndEnableAKeyThenSwitchToIt() {
        String token = sdk.getAccessDeviceToken();
        bridge.isReady(answer("ready"));
        bridge.getAccessDeviceToken(answer("token"));
        bridge.isSDKAuthenticated(answer("authenticated"));
        bridge.callSDKAuthentication(token, answer("ok"), answer("error"));
        // Four answers: ready, token, authenticated and the authentication's outcome.
        SdkTestHost.await(() -> answers.size() == 4);
        bridge.isSDKAuthenticated(answer("authenticated"));
        // Url.PRODUCTION, which callSDKAuthentication configures, still leads to the key server stand-in.
        assertEquals(server.url(), Url.PRODUCTION.getUrl());

        long keyId = server.addKey(token, server.addVehicle("VF1CBX0000000001"), false);
        bridge.EnableOTAKey(String.valueOf(keyId), answer("enable"));
        awaitEvent("onKeySwitched");

        // The token callback's first argument is an empty string and the token follows; enable
        // also answers with an empty string on success.
        assertEquals(List.of("ready(true)", "token('', '" + token + "')", "authenticated(false)", "ok()",
                "authenticated(true)", "enable('')"), answers);
        assertEquals("[onEnableKey, onKeySwitched]", events());
        assertEquals(Long.valueOf(keyId), sdk.getUsedKey().getOtaId());
    }

    @Test
    public void bleMethodsDriveTheCarAndItsStatesReachJavaScript() {
        OtaKey key = SdkTestHost.keyInUse(sdk);
        List<VirtualKey> tokens = new VirtualKeyDao().findAll();
        // The car uses the first token's Bluetooth name and accepts every stored token's parts, so
        // any of them can open it.
        VehicleModule car = new VehicleModule(tokens.get(0).getBluetoothName(), key.getOtaId());
        for (VirtualKey token : tokens) car.allow(token.getTokenPart1(), token.getTokenPart2());

        bridge.scanForVehicle();
        ShadowVehicleGatt.advertise(car);
        awaitEvent("onDeviceFound");
        bridge.connectToVehicle();
        awaitEvent("onConnected");
        bridge.isConnectedToVehicle(answer("connected"));
        act(bridge::unlockVehicleDoors, "onUnlockPerformedSuccess");
        act(bridge::lockVehicleDoors, "onLockPerformedSuccess");
        act(bridge::startEngine, "onEnableEngine");
        act(bridge::shutDownEngine, "onDisableEngine");
        bridge.startDriveEngineService();

        assertEquals(List.of("connected(true)"), answers);
        assertEquals(true, car.doorsLocked);
        // After unlocking, locking, starting and stopping, the doors are expected locked and the
        // engine disabled.
        assertEquals(false, car.engineEnabled);
        assertEquals("[onDeviceFound, onBluetoothStateChanged{state=SCANNING}, onBluetoothStateChanged{state=DISCONNECTED},"
                + " onBluetoothStateChanged{state=CONNECTING}, onBluetoothStateChanged{state=CONNECTED}, onConnected,"
                + " onUnlockingDoors, onUnlockPerformedSuccess, onLockingDoors, onLockPerformedSuccess, onEnableEngine,"
                + " onDisableEngine]", events());
        // startDriveEngineService is expected to start CalleBexService.
        assertEquals(CalleBexService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedTokenBadKeyIdAndUnknownKeyReachTheErrorCallbacks() {
        bridge.callSDKAuthentication("not-a-token", answer("ok"), answer("error"));
        SdkTestHost.await(() -> answers.size() == 1);
        bridge.callSDKAuthentication(sdk.getAccessDeviceToken(), answer("ok"), answer("error"));
        SdkTestHost.await(() -> answers.size() == 2);
        // "12a" fails to parse as a Long before any request is made, and the error goes straight
        // to the callback.
        bridge.EnableOTAKey("12a", answer("enable"));
        // An unknown id answers the callback with an empty string, while the error itself comes as
        // an onEnableKeyApiError event.
        bridge.EnableOTAKey("4242", answer("enable"));
        awaitEvent("onEnableKeyApiError");

        // The refused token fails with ERROR_ACCESS_DEVICE_INVALID_TOKEN; the device's own token
        // then succeeds, so both key calls run authenticated.
        assertEquals(List.of("error('ERROR_ACCESS_DEVICE_INVALID_TOKEN')", "ok()", "enable('Cannot parse otaKey into Long Value')", "enable('')"),
                answers);
        assertEquals("[onEnableKeyApiError{error=ERROR_KEY_INVALID_ID}]", events());
    }
}
