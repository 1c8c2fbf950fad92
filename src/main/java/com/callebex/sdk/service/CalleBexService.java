/*
 * Android bound service exposing the key, session, push, BLE and NFC operations declared by Api,
 * Core, Push, Ble and Nfc. Each override passes its arguments straight to the same-named
 * KeycoreService method and returns that method's result. The one exception is useKey, which goes
 * through switchToKey with its callback wrapped in UseKeyCallbackAdapter. Clients bind, cast the
 * returned IBinder to SekorBinder and call getService to reach this instance directly.
 * syncVehicleData is the only synchronized method here.
 */
package com.callebex.sdk.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GenerateTokensCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.callback.GetVehiclesCallback;
import com.callebex.sdk.service.api.callback.SyncVehicleDataCallback;
import com.callebex.sdk.service.api.callback.UpdateKeyCallback;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleReadRssiCallback;
import com.callebex.sdk.service.ble.callback.BleScanCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFiveCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFourCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionOneCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionSixCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionThreeCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionTwoCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.callback.DataLoader;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.core.callback.UseKeyCallback;
import com.callebex.sdk.service.nfc.callback.LastNfcDataCallback;
import com.callebex.sdk.service.nfc.callback.NfcEventCallback;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.request.OtaVehicleRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import com.callebex.sdk.service.push.callback.PushEventListener;

import java.util.List;

/**
 * Keycore Android service
 */
public class CalleBexService extends KeycoreService implements Api, Core, Push, Ble, Nfc {

    /**
     * Created once per service instance, so every bind returns the same binder and therefore leads
     * to the same service object.
     */
    private final SekorBinder mSekorBinder = new SekorBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Returned for any bind intent; intents are not told apart.
        return mSekorBinder;
    }

    /**
     * Allows clients to communicate with Keycore service. See {@link Binder}.
     */
    public class SekorBinder extends Binder {
        /**
         * The direct reference works only for clients in the same process; a client in another
         * process would get a proxy, not this Binder subclass.
         */
        public CalleBexService getService() {
            return CalleBexService.this;
        }
    }

    @Override
    public void configureEnvironment(Url environment) {
        // The Url choice goes unchanged to KeycoreService, which keeps the environment state.
        super.configureEnvironment(environment);
    }

    @Override
    public boolean configureNetworkTimeouts(int connectionTimeout, int readTimeout) {
        // The boolean result comes back from KeycoreService as is; Core documents both values as
        // milliseconds.
        return super.configureNetworkTimeouts(connectionTimeout, readTimeout);
    }

    @Override
    public void useKey(OtaKey otaKey, UseKeyCallback callback) {
        // Reuses the switchToKey flow of KeycoreService; the caller's UseKeyCallback hears the
        // result only through UseKeyCallbackAdapter, which also receives this service.
        super.switchToKey(otaKey, new UseKeyCallbackAdapter(this, callback));
    }

    @Override
    public String getAppId() {
        // The app id is held by KeycoreService; this override adds nothing.
        return super.getAppId();
    }

    @Override
    public void openSession(OtaSessionRequest request, AuthenticateCallback callback) {
        // The request and callback pass through unchanged; the AuthenticateCallback reports the
        // result asynchronously.
        super.openSession(request, callback);
    }

    @Override
    public void closeSession() {
        // Session state lives in KeycoreService, so closing here affects every client bound to
        // this instance.
        super.closeSession();
    }

    @Override
    public String getAccessDeviceToken() {
        // Forwards without a refresh flag; the overload below lets the caller force a new token.
        return super.getAccessDeviceToken();
    }

    @Override
    public String getAccessDeviceToken(boolean refresh) {
        // A true refresh flag is passed on so KeycoreService can discard the current token.
        return super.getAccessDeviceToken(refresh);
    }

    @Override
    public List<OtaVehicleData> getVehicleDataHistory(OtaKey otaKey) {
        // Synchronous variant; the overload below takes a DataLoader instead of returning the
        // list.
        return super.getVehicleDataHistory(otaKey);
    }

    @Override
    public void getVehicleDataHistory(OtaKey otaKey, DataLoader<List<OtaVehicleData>> loader) {
        // Results arrive through the loader rather than as a return value.
        super.getVehicleDataHistory(otaKey, loader);
    }

    @Override
    public OtaLastVehicleData getLastVehicleData(OtaKey otaKey) {
        // Keyed lookup, unlike the no-argument getLastVehicleData further down.
        return super.getLastVehicleData(otaKey);
    }

    @Override
    public void getLastNfcData(LastNfcDataCallback listener) {
        // The listener is passed on unchanged.
        super.getLastNfcData(listener);
    }

    @Override
    public boolean registerPushEvent(int eventTypeToListen, PushEventListener mPushEventListener) {
        // Listeners are keyed by the int event id; the registration result comes from
        // KeycoreService.
        return super.registerPushEvent(eventTypeToListen, mPushEventListener);
    }

    @Override
    public boolean unregisterPushEvent(int eventTypeToListen) {
        // Only the event id is needed, since KeycoreService tracks the listener per id.
        return super.unregisterPushEvent(eventTypeToListen);
    }

    @Override
    public boolean registerNfcEvent(int eventTypeToListen, NfcEventCallback mNfcEventListener) {
        // Same int-keyed registration pattern as registerPushEvent, applied to NFC events.
        return super.registerNfcEvent(eventTypeToListen, mNfcEventListener);
    }

    @Override
    public boolean unregisterNfcEvent(int eventTypeToListen) {
        // Removes by event id, mirroring registerNfcEvent.
        return super.unregisterNfcEvent(eventTypeToListen);
    }

    @Override
    public void setNfcEnabled(boolean enableNfc) {
        // The flag passes straight through.
        super.setNfcEnabled(enableNfc);
    }

    @Override
    public void debugSetAccessDevice(String fakeAccessDeviceId, String fakeAuthenticationToken) {
        // Both debug values are forwarded unchanged.
        super.debugSetAccessDevice(fakeAccessDeviceId, fakeAuthenticationToken);
    }

    @Override
    public OtaKey getUsedKey() {
        // Whatever key KeycoreService currently holds, possibly null per Core.
        return super.getUsedKey();
    }

    @Override
    public void getLocalKeys(DataLoader<List<OtaKey>> loader) {
        // Asynchronous variant of the synchronous getLocalKeys below.
        super.getLocalKeys(loader);
    }

    @Override
    public List<OtaKey> getLocalKeys() {
        // Synchronous variant; it returns the list directly.
        return super.getLocalKeys();
    }

    @Override
    public OtaKey getOtaKey(Long keyId, String keyVin) {
        // Both the id and the VIN are passed to the lookup.
        return super.getOtaKey(keyId, keyVin);
    }

    @Override
    public boolean isAuthenticated() {
        // Reflects session state held in KeycoreService.
        return super.isAuthenticated();
    }

    @Override
    public int getRemainingTokenAmount(OtaKey key) {
        // The count comes back from KeycoreService for the given key.
        return super.getRemainingTokenAmount(key);
    }

    @Override
    public void createKey(OtaKeyRequest objectOtaKeyIn, CreateKeyCallback callback) {
        // The request object and callback pass through unchanged, as in the other key operations
        // below.
        super.createKey(objectOtaKeyIn, callback);
    }

    @Override
    public void enableKey(OtaKeyRequest objectOtaKeyIn, EnableKeyCallback callback) {
        super.enableKey(objectOtaKeyIn, callback);
    }

    @Override
    public void updateKey(OtaKeyRequest objectOtaKeyIn, UpdateKeyCallback callback) {
        super.updateKey(objectOtaKeyIn, callback);
    }

    @Override
    public void generateVirtualKeys(OtaKeyRequest objectOtaKeyIn, GenerateTokensCallback callback) {
        super.generateVirtualKeys(objectOtaKeyIn, callback);
    }

    @Override
    public void endKey(OtaKeyRequest objectOtaKeyIn, EndKeyCallback callback) {
        super.endKey(objectOtaKeyIn, callback);
    }

    @Override
    public void getKey(OtaKeyRequest objectOtaKeyIn, GetKeyCallback callback) {
        super.getKey(objectOtaKeyIn, callback);
    }

    @Override
    public void getKeys(GetKeysCallback callback) {
        super.getKeys(callback);
    }

    @Override
    public synchronized void syncVehicleData(SyncVehicleDataCallback callback) {
        // Synchronized on this service instance, so two callers cannot be inside the
        // KeycoreService call at once; if that call only starts asynchronous work, the lock covers
        // just its start.
        super.syncVehicleData(callback);
    }

    @Override
    public void scan(BleScanCallback callback) {
        // No timeout is given here; the overload below passes one.
        super.scan(callback);
    }

    @Override
    public void scan(int scanTimeout, BleScanCallback callback) {
        // Like scan(callback), but the caller's timeout is passed through.
        super.scan(scanTimeout, callback);
    }

    @Override
    public void getVehicles(OtaVehicleRequest objectOtaVehicleRequestIn, GetVehiclesCallback callback) {
        super.getVehicles(objectOtaVehicleRequestIn, callback);
    }

    @Override
    public void stopScanning() {
        // Scans started by either scan overload go through the same KeycoreService method to stop.
        super.stopScanning();
    }

    @Override
    public void connect(boolean scanFirst, BleConnectionCallback bleConnectionCallback) {
        // The scanFirst choice is passed through; connect(callback) leaves that choice to
        // KeycoreService.
        super.connect(scanFirst, bleConnectionCallback);
    }

    @Override
    public void connect(BleConnectionCallback bleConnectionCallback) {
        super.connect(bleConnectionCallback);
    }

    @Override
    public boolean registerBleEvents(int i, BleListener bleListener) {
        // The int selects the event type the listener is registered for.
        return super.registerBleEvents(i, bleListener);
    }

    @Override
    public boolean unregisterBleEvent(int i) {
        return super.unregisterBleEvent(i);
    }

    @Override
    public void disconnect(BleDisconnectionCallback bleDisconnectionCallback) {
        super.disconnect(bleDisconnectionCallback);
    }

    @Override
    public void unlockDoors(boolean secured, BleUnlockDoorsCallback bleUnlockDoorsCallback) {
        // The secured flag and callback pass through unchanged, as in the lock and engine commands
        // below.
        super.unlockDoors(secured, bleUnlockDoorsCallback);
    }

    @Override
    public void unlockDoors(boolean secured, boolean secured2, BleUnlockDoorsCallback bleUnlockDoorsCallback) {
        // Both flags are forwarded in the order given.
        super.unlockDoors(secured, secured2, bleUnlockDoorsCallback);
    }

    @Override
    public void lockDoors(boolean secured, BleLockDoorsCallback bleLockDoorsCallback) {
        super.lockDoors(secured, bleLockDoorsCallback);
    }

    @Override
    public void enableEngine(boolean secured, BleEnableEngineCallback bleEnableEngineCallback) {
        super.enableEngine(secured, bleEnableEngineCallback);
    }

    @Override
    public void disableEngine(boolean secured, BleDisableEngineCallback bleDisableEngineCallback) {
        super.disableEngine(secured, bleDisableEngineCallback);
    }

    @Override
    public void unnamedActionOne(boolean flag, BleUnnamedActionOneCallback bleUnnamedActionOneCallback) {
        // Each unnamed action forwards its flag and typed callback to the same-named
        // KeycoreService method.
        super.unnamedActionOne(flag, bleUnnamedActionOneCallback);
    }

    @Override
    public void unnamedActionTwo(boolean flag, BleUnnamedActionTwoCallback bleUnnamedActionOneCallback) {
        super.unnamedActionTwo(flag, bleUnnamedActionOneCallback);
    }

    @Override
    public void unnamedActionThree(boolean flag, BleUnnamedActionThreeCallback callback) {
        super.unnamedActionThree(flag, callback);
    }

    @Override
    public void unnamedActionFour(boolean flag, BleUnnamedActionFourCallback callback) {
        super.unnamedActionFour(flag, callback);
    }

    @Override
    public void unnamedActionFive(boolean flag, BleUnnamedActionFiveCallback callback) {
        super.unnamedActionFive(flag, callback);
    }

    @Override
    public void unnamedActionSix(boolean flag, BleUnnamedActionSixCallback callback) {
        super.unnamedActionSix(flag, callback);
    }

    @Override
    public void getVehicleData(BleVehicleDataCallback bleVehicleDataCallback) {
        super.getVehicleData(bleVehicleDataCallback);
    }

    @Override
    public void switchToKey(OtaKey otaKey, SwitchToKeyCallback callback) {
        // Called directly by clients; useKey also reaches the same KeycoreService method, through
        // an adapter.
        super.switchToKey(otaKey, callback);
    }

    @Override
    public void readRssi(BleReadRssiCallback callback) {
        // Reading continues until stopReadRssi, which uses the same KeycoreService state.
        super.readRssi(callback);
    }

    @Override
    public void stopReadRssi() {
        super.stopReadRssi();
    }

    @Override
    public boolean isConnectedToVehicle() {
        // Connection state lives in KeycoreService and is shared by all bound clients.
        return super.isConnectedToVehicle();
    }

    @Override
    public boolean isOperationInProgress() {
        return super.isOperationInProgress();
    }

    @Override
    public BluetoothState getBluetoothState() {
        return super.getBluetoothState();
    }

    @Override
    public OtaVehicleData getLastVehicleData() {
        // No key argument, unlike getLastVehicleData(OtaKey) above.
        return super.getLastVehicleData();
    }
}
