/*
 * Exposes a React Native native module through which JavaScript drives a vehicle-access SDK: it
 * opens a session, enables and switches to a key, scans for and connects to a vehicle over BLE,
 * and locks, unlocks, starts or stops it. Calls arrive through the @ReactMethod methods and go to
 * the SDK object given to the constructor. Most results come back later and reach JavaScript as
 * named device events through emit, while a few queries answer at once through a React Callback.
 * The constructor's service listener sets isSDKReady and registers this object for BLE events, so
 * isReady reports false until the SDK service is up.
 */
package com.zenbelix.driveago;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.callebex.sdk.CalleBexApplication;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleScanCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.callback.ServiceStateCallback;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own BleListener and EnableKeyCallback, so Bluetooth state changes, action results
 * and key-enabling results arrive in the override methods further down rather than in per-call
 * callbacks.
 */
public class SDKBridge extends ReactContextBaseJavaModule implements BleListener, EnableKeyCallback {
    /**
     * Kept to look up the JavaScript device event emitter in emit.
     */
    private ReactContext context;
    /**
     * Points at the most recently constructed bridge; each new construction overwrites it.
     */
    private static SDKBridge sdkBridge;
    /**
     * Request code handed to the SDK when registering for BLE events once the service is ready.
     */
    private static final int BLE_EVENTS_REQUEST_CODE = 1;
    private boolean isSDKReady = false;
    /**
     * SDK entry point supplied by the application; every vehicle, API and session call goes
     * through it.
     */
    private CalleBexApplication otaSdk;

    /**
     * Registers a service listener before returning. When the SDK service comes up, the listener
     * marks the bridge ready and subscribes this object to BLE events, which is what routes
     * onBluetoothStateChanged and onActionPerformed here.
     */
    public SDKBridge(ReactApplicationContext reactContext, CalleBexApplication otaApplication) {
        super(reactContext);
        context = reactContext;
        sdkBridge = this;
        otaSdk = otaApplication;
        isSDKReady = false;
        otaSdk.setOnListenService(new ServiceStateCallback() {

            @Override
            public void onServiceReady(CalleBexService calleBexService) {
                Log.e("OTASdk", "OTA Keys Service Ready");
                isSDKReady = true;
                calleBexService.registerBleEvents(BLE_EVENTS_REQUEST_CODE, SDKBridge.this);
            }
        });
    }

    /**
     * Returns null if no bridge has been constructed yet.
     */
    public static SDKBridge getInstance() {
        return SDKBridge.sdkBridge;
    }

    @ReactMethod
    public void startDriveEngineService() {
        MainApplication.getInstance().startDriveEngineService();
    }

    @ReactMethod
    public void switchOTAKey(String mockPack) {

    }
    @ReactMethod
    public void fastMock() {
        startMockTrip(false);
    }
    @ReactMethod
    public void slowMock() {
        startMockTrip(false);
    }

    @ReactMethod
    public void stopTrip() {
    }

    /**
     * No constants are exported to JavaScript; the map is always empty.
     */
    @Override
    public Map<String, Object> getConstants() {

        final Map<String, Object> constants = new HashMap<>();
        return constants;
    }

    /**
     * JavaScript finds this module under this name in NativeModules.
     */
    @Override
    public String getName() {
        return "SDKBridgeAndroid";
    }

    /**
     * Sends the event to JavaScript listeners on the device event emitter. params may be null for
     * events that carry no payload. Any exception from the lookup or the send is caught, and the
     * event is then not delivered.
     */
    public void emit(final String eventName, final WritableMap params) {
        try {
            ((ReactContext) context).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } catch (Exception e) {

        }
    }


    /**
     * Answers in (error, value) order: an empty first argument means success and the second holds
     * the token.
     */
    @ReactMethod
    public void getAccessDeviceToken(Callback callback) {
        if (otaSdk != null)
            callback.invoke("", otaSdk.getCore().getAccessDeviceToken());
        else
            callback.invoke("OTA SDK is not ready yet", "");
    }

    /**
     * Reports the flag set by the service listener, which stays false until the SDK service has
     * started.
     */
    @ReactMethod
    public void isReady(Callback callback) {
        callback.invoke(isSDKReady);
    }

    @ReactMethod
    public void isSDKAuthenticated(Callback callback) {
        callback.invoke(otaSdk.getCore().isAuthenticated());
    }

    @ReactMethod
    public void isConnectedToVehicle(Callback callback) {
        callback.invoke(otaSdk.getBle().isConnectedToVehicle());
    }

    /**
     * Selects the production environment and then opens a session built from the access device
     * token. On success the first callback is invoked with no arguments. On an API error the
     * second callback receives the ApiCode's string, and the HTTP status is not passed on.
     */
    @ReactMethod
    public void callSDKAuthentication(String accessDeviceToken, Callback onAuthenticatedCallback, Callback onApiErrorCallback) {
        otaSdk.getCore().configureEnvironment(Url.PRODUCTION);

        Log.e("ReactNativeJS", "Opening session with access device token");
        OtaSessionRequest otaSessionRequest = new OtaSessionRequest.AccessDeviceBuilder(accessDeviceToken).create();

        otaSdk.getCore().openSession(otaSessionRequest, new AuthenticateCallback() {

            @Override
            public void onAuthenticated() {
                onAuthenticatedCallback.invoke();
            }

            @Override
            public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
                onApiErrorCallback.invoke(apiCode.toString());
            }
        });
    }


    @ReactMethod
    public void setArityCredentials(String orgId, String cID, String vId, String mockUser, String tripId, String pID) {

    }

    /**
     * The key id must be a decimal long: "42" becomes 42L, while "4x" or "" sends the parse error
     * to the callback and requests nothing. Otherwise the enable request is sent with this bridge
     * as its callback, and the callback gets an empty string at once, before the SDK answers. The
     * outcome arrives later as an onEnableKey or onEnableKeyApiError event.
     */
    @ReactMethod
    public void EnableOTAKey(String otaKey, Callback callback) {
        Long otaKeyLong = 0L;
        try {
            otaKeyLong = Long.parseLong(otaKey);
        } catch (Exception e) {
            callback.invoke("Cannot parse otaKey into Long Value");
            return;
        }

        OtaKeyRequest keyRequest = new OtaKeyRequest.EnableKeyBuilder(Long.parseLong(otaKey)).create();
        otaSdk.getApi().enableKey(keyRequest, this);
        callback.invoke("");
    }

    /**
     * The SDK calls this when enabling succeeds. It emits onEnableKey first, then switches the SDK
     * to the returned key and emits onKeySwitched when the switch completes, so JavaScript sees
     * the two events in that order.
     */
    @Override
    public void onEnableKey(OtaKey otaKey) {
        Log.e("DriveAgo", "OTA Key enabled");
        emit("onEnableKey", null);
        otaSdk.getCore().switchToKey(otaKey, new SwitchToKeyCallback() {

            @Override
            public void onKeySwitched(OtaKey otaKey) {
                emit("onKeySwitched", null);
            }
        });
    }

    /**
     * Starts a BLE scan. A found device or an error is reported only by event, with the error's
     * enum name under "error".
     */
    @ReactMethod
    public void scanForVehicle() {
        otaSdk.getBle().scan(new BleScanCallback() {
            @Override
            public void onDeviceFound() {
                emit("onDeviceFound", null);
            }

            @Override
            public void onBleError(BleError bleError) {
                WritableMap params = new WritableNativeMap();
                params.putString("error", bleError.toString());

                emit("onBleError", params);
            }
        });

    }

    /**
     * Connects over BLE to the vehicle, reporting the result by event.
     */
    @ReactMethod
    public void connectToVehicle() {
        otaSdk.getBle().connect(new BleConnectionCallback() {
            @Override
            public void onConnected() {
                emit("onConnected", null);
            }

            @Override
            public void onBleError(BleError bleError) {
                // An error whose name contains ALREADY_CONNECTED is reported as onConnected, so a
                // repeated connect call still yields the success event.
                if (bleError.toString().contains("ALREADY_CONNECTED")) {
                    emit("onConnected", null);
                } else {
                    WritableMap params = new WritableNativeMap();
                    params.putString("error", bleError.toString());

                    emit("onBleError", params);
                }

            }
        });

    }

    /**
     * Locks the doors over BLE. onLockingDoors is emitted as the action starts, then a success or
     * failure event follows, depending on the SDK's isSafe flag.
     */
    @ReactMethod
    public void lockVehicleDoors() {
        otaSdk.getBle().lockDoors(true, new BleLockDoorsCallback() {
            @Override
            public void onLockingDoors() {
                emit("onLockingDoors", null);
            }

            @Override
            public void onLockPerformed(boolean isSafe) {
                if (isSafe)
                    emit("onLockPerformedSuccess", null);
                else
                    emit("onLockPerformedFailure", null);

            }

            @Override
            public void onBleError(BleError bleError) {
                WritableMap params = new WritableNativeMap();
                params.putString("error", bleError.toString());

                emit("onBleError", params);
            }
        });

    }


    /**
     * Enables the engine over BLE and forwards the SDK's success or error as events.
     */
    @ReactMethod
    public void startEngine() {
        otaSdk.getBle().enableEngine(true, new BleEnableEngineCallback() {
            @Override
            public void onEnableEngine() {
                emit("onEnableEngine", null);
            }

            @Override
            public void onBleError(BleError bleError) {
                WritableMap params = new WritableNativeMap();
                params.putString("error", bleError.toString());

                emit("onBleError", params);
            }
        });

    }

    /**
     * Unlocks the doors over BLE and mirrors the locking flow with the unlock event names.
     */
    @ReactMethod
    public void unlockVehicleDoors() {
        otaSdk.getBle().unlockDoors(true, new BleUnlockDoorsCallback() {
            @Override
            public void onUnlockingDoors() {
                emit("onUnlockingDoors", null);
            }

            @Override
            public void onUnlockPerformed(boolean isSafe) {
                if (isSafe)
                    emit("onUnlockPerformedSuccess", null);
                else
                    emit("onUnlockPerformedFailure", null);
            }

            @Override
            public void onBleError(BleError bleError) {
                WritableMap params = new WritableNativeMap();
                params.putString("error", bleError.toString());

                emit("onBleError", params);
            }
        });

    }

    /**
     * Failure path for the enableKey request made in EnableOTAKey. Only the ApiCode's string is
     * forwarded, under "error".
     */
    @Override
    public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
        WritableMap params = new WritableNativeMap();
        params.putString("error", apiCode.toString());

        emit("onEnableKeyApiError", params);
    }

    /**
     * BLE action results reach this listener but are not forwarded to JavaScript.
     */
    @Override
    public void onActionPerformed(OtaOperation otaOperation, OtaState otaState) {

    }

    /**
     * Only the first state argument is read. SCANNING, CONNECTING, CONNECTED and DISCONNECTED map
     * to their own names, and any other BluetoothState value is sent as NOTAVAILABLE.
     */
    @Override
    public void onBluetoothStateChanged(BluetoothState bluetoothState, BluetoothState bluetoothState1) {
        WritableMap params = new WritableNativeMap();

        if (bluetoothState == BluetoothState.SCANNING)
            params.putString("state", "SCANNING");
        else if (bluetoothState == BluetoothState.CONNECTING)
            params.putString("state", "CONNECTING");
        else if (bluetoothState == BluetoothState.CONNECTED)
            params.putString("state", "CONNECTED");
        else if (bluetoothState == BluetoothState.DISCONNECTED)
            params.putString("state", "DISCONNECTED");
        else
            params.putString("state", "NOTAVAILABLE");

        emit("onBluetoothStateChanged", params);
    }

    /**
     * Disables the engine over BLE and forwards the success or error as events.
     */
    @ReactMethod
    public void shutDownEngine() {
        otaSdk.getBle().disableEngine(true, new BleDisableEngineCallback() {
            @Override
            public void onDisableEngine() {
                emit("onDisableEngine", null);
            }

            @Override
            public void onBleError(BleError bleError) {
                WritableMap params = new WritableNativeMap();
                params.putString("error", bleError.toString());

                emit("onBleError", params);
            }
        });

    }


    private void startMockTrip(boolean showCBK) {
    }

}
