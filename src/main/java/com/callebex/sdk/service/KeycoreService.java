/*
 * Runs as an Android service at the centre of a vehicle-key SDK: it opens a session with a remote
 * API, keeps keys, virtual-key tokens and vehicle data in ActiveAndroid tables, and drives a
 * BleManager that sends vehicle actions signed with those tokens. Much of its state is shared:
 * mUsedKey is the currently selected key, mBleManager is built lazily for that key, and three
 * HashMaps keyed by caller-chosen request codes hold BLE, NFC and push listeners that results fan
 * out to. Many entry points throw CoreException until openSession has authenticated, and BLE
 * commands also need a used key that has a token, selected through switchToKey or found in the
 * database. Database work is queued on one single-thread executor and some results are posted to
 * the main looper. An environment change, closeSession or an ACCESS_DENIED API reply wipes every
 * local table, drops the Bluetooth link and regenerates the device identity.
 */
package com.callebex.sdk.service;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.google.gson.Gson;
import com.callebex.sdk.KeycoreApplication;
import com.callebex.sdk.OtaNotificationInterface;
import com.callebex.sdk.R;
import com.callebex.sdk.api.KeycoreApi;
import com.callebex.sdk.ble.BleManager;
import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.api.dto.request.SdkSessionRequest;
import com.callebex.sdk.api.dto.request.SdkVehicleRequest;
import com.callebex.sdk.core.callbacks.BluetoothOffListener;
import com.callebex.sdk.core.callbacks.NfcActionListener;
import com.callebex.sdk.core.convert.CsmConverter;
import com.callebex.sdk.core.convert.OtaDataMapper;
import com.callebex.sdk.core.convert.OtaPushDataFactory;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.service.ApiKeyService;
import com.callebex.sdk.database.service.KeyService;
import com.callebex.sdk.database.service.LastVehicleSynthesisService;
import com.callebex.sdk.database.service.LogActionService;
import com.callebex.sdk.database.service.VehicleSynthesisService;
import com.callebex.sdk.push.GcmHelper;
import com.callebex.sdk.push.PushMessage;
import com.callebex.sdk.service.api.callback.ApiErrorCallback;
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
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleErrorCallback;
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
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.callback.DataLoader;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.nfc.callback.LastNfcDataCallback;
import com.callebex.sdk.service.nfc.callback.NfcEventCallback;
import com.callebex.sdk.service.nfc.enumerator.NfcError;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.request.OtaVehicleRequest;
import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaPushData;
import com.callebex.sdk.service.object.response.OtaState;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import com.callebex.sdk.service.push.callback.PushEventListener;
import com.callebex.sdk.service.push.enumerator.OtaPushEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Implements BluetoothOffListener and NfcActionListener so that the receivers registered in
 * initBroadcastReceivers can call straight back into this instance; onBind returns null, so
 * clients start it rather than bind to it.
 */
public class KeycoreService extends Service implements BluetoothOffListener, NfcActionListener {

    private static final int LOADER_OTA_KEYS_ID = KeycoreService.class.hashCode();
    private static final String TAG = "CalleBexService";
    private static final String KEY_SHARED_PREFERENCE = "CalleBexService";
    /**
     * Preference key, inside the file named by KEY_SHARED_PREFERENCE, that stores the name of the
     * chosen Url environment; every read passes it to Url.valueOf with Url.PRODUCTION as the
     * default, so the stored text must be an enum constant name.
     */
    private static final String KEY_API_SDK_URL = "PRODUCTION";
    /**
     * Local broadcast action that nfcReceiver listens for; it is registered through
     * LocalBroadcastManager, so only broadcasts sent inside this process reach it.
     */
    public static final String INTENT_NFC_EVENT = "com.callebex.sdk.NFC_EVENT";
    /**
     * Intent extra carrying a push message as a JSON string; onStartCommand hands it to
     * onReceivePushEvent.
     */
    public static final String INTENT_SERVER_DATA_KEY = "com.callebex.sdk.SERVER_DATA";
    /**
     * Monitor shared by getBleManager and the validate-and-queue step of endKey, so building the
     * BLE manager and queuing an end-key task do not interleave.
     */
    private final Object locker = new Object();

    /**
     * Client for the remote API; replaced in initializeApi, resetSdkValues and
     * configureEnvironment, so a call made after an environment switch goes to the new base URL.
     */
    KeycoreApi mApi;

    /**
     * Key that BLE commands and saved syntheses are tied to; null until switchToKey, getUsedKey,
     * getBleManager or saveSynthesis loads it, and cleared by killBluetooth.
     */
    Key mUsedKey;
    /**
     * BLE listeners by request code; registering the same code again replaces the earlier
     * listener, and dispatch visits the values in HashMap order, which is unspecified.
     */
    HashMap<Integer, BleListener> mBleEventCallback = new HashMap<>();

    /**
     * Read only through getSecurityManager, which creates it on first use; it holds the
     * authenticated flag, identity UUIDs, the NFC switch and the network timeouts.
     */
    private com.callebex.sdk.prefs.SdkPreferences mOtaSecurityManager;
    /**
     * Null until getBleManager finds a used key that has a virtual key; killBluetooth disconnects
     * it and sets it back to null.
     */
    BleManager mBleManager;
    /**
     * Read by the three-argument unlockDoors: when it is null or below 12, that method sends plain
     * UNLOCK_DOORS.
     */
    Float csmVersion;
    Float bleVersion;
    /**
     * While true, getBleManager throws IllegalStateException, which blocks every BLE command that
     * goes through it.
     */
    boolean endingBooking = false;
    /**
     * Static so that other SDK classes can reach the application context; it stays null until
     * onCreate has run.
     */
    protected static Context mContext;

    private com.callebex.sdk.core.callbacks.BluetoothStateReceiver bleStateReceiver;
    private com.callebex.sdk.core.callbacks.NfcEventReceiver nfcReceiver;

    /**
     * Handler on the main looper, used by switchToKey to deliver its callback on the UI thread.
     */
    android.os.Handler mainThread = new android.os.Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs database tasks one at a time in the order they were submitted,
     * off the caller's thread; resetLogState is queued first in onCreate, so it runs before any
     * later task.
     */
    Executor databaseExecutor = Executors.newSingleThreadExecutor();
    private HashMap<Integer, NfcEventCallback> mNfcEventCallback = new HashMap<>();
    private HashMap<Integer, PushEventListener> mPushEventCallback = new HashMap<>();

    /**
     * Set once the vehicle clock has been configured; while true, configureCsmTime passes BLE
     * errors straight to the caller instead of asking for an RTC time. It is cleared by disconnect
     * and resetSdkValues.
     */
    boolean isTimeSet = false;
    final LogActionService logActionService = new LogActionService();
    final ApiKeyService apiKeyService = new ApiKeyService();
    final KeyService keyService = new KeyService();
    final VehicleSynthesisService vehicleSynthesisService = new VehicleSynthesisService();
    private final LastVehicleSynthesisService lastVehicleSynthesisService = new LastVehicleSynthesisService();

    /**
     * Returns null until onCreate has stored the application context.
     */
    public static Context getContext() {
        return mContext;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The database must be ready before resetLogState queues its task and before any service
        // object reads a table.
        ActiveAndroid.initialize(this, false);
        // Queued on databaseExecutor, so the reset runs on the worker thread and ahead of anything
        // the service queues later.
        resetLogState();
        mContext = getApplicationContext();
        // Read here only for the start-up log banner; initializeApi reads the same preference
        // again to build the client. An unknown stored name makes Url.valueOf throw.
        Url url = Url.valueOf(getSharedPreferences(KEY_SHARED_PREFERENCE, MODE_PRIVATE).getString(KEY_API_SDK_URL, Url.PRODUCTION.toString()));
        initializeApi();

        OtaLogger.log(Log.VERBOSE, "OTA keys", "********************************************************************");
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* SDK KeyCore Android v3.7.5");
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* SDK Environment " + url.toString() + " : " + url.getUrl());
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* SDK APP ID key " + getSecurityManager().getAppUuid());
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device support NFC ? " + getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC));
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device support BLE ? " + getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device Manufacturer " + android.os.Build.MANUFACTURER);
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device Model " + android.os.Build.MODEL);
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device API version " + android.os.Build.VERSION.SDK_INT);
        OtaLogger.log(Log.VERBOSE, "OTA keys", "********************************************************************");
        // Receivers are registered last, after the API client and database are set up, because
        // their callbacks use both.
        initBroadcastReceivers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart a started service with a null intent, so a null intent or a
        // missing extra skips push handling; the return value is whatever the Service base class
        // gives.
        if (intent != null) {
            String data = intent.getStringExtra(INTENT_SERVER_DATA_KEY);
            if (data != null) {
                onReceivePushEvent(data);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void initBroadcastReceivers() {
        // The null checks make registration happen once per instance, so a second call does not
        // register a duplicate receiver.
        if (bleStateReceiver == null) {
            bleStateReceiver = new com.callebex.sdk.core.callbacks.BluetoothStateReceiver(this);
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered with the system for adapter state changes; the receiver calls
            // onBluetoothOff on this service.
            registerReceiver(bleStateReceiver, intentFilter);
        }
        if (nfcReceiver == null) {
            // The NFC receiver gets its own NfcStorage and this service as its NfcActionListener,
            // which is how onNfcAction is reached.
            nfcReceiver = new com.callebex.sdk.core.callbacks.NfcEventReceiver(new com.callebex.sdk.nfc.NfcStorage(this), this);
            LocalBroadcastManager.getInstance(this).registerReceiver(nfcReceiver, new IntentFilter(INTENT_NFC_EVENT));
        }
    }

    private void destroyBroadcastReceivers() {
        if (bleStateReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that and any other exception is swallowed so onDestroy finishes. The
            // fields are not nulled afterwards.
            try {
                unregisterReceiver(bleStateReceiver);
            } catch (Exception e) {
                //ignored
            }
        }
        if (nfcReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(nfcReceiver);
            } catch (Exception e) {
                //ignored
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs before the receivers are unregistered.
        destroyBroadcastReceivers();
    }

    /**
     * Wipes all local state in a fixed order: the five tables first (an exception is logged and
     * the remaining steps still run), then the authenticated flag and time flag, then the BLE
     * link, then a new identity, and last a fresh API client.
     */
    private void resetSdkValues() {
        OtaLogger.log(Log.WARN, TAG, "resetSdkValues() erase all data");
        try {
            new Delete().from(VehicleSynthesis.class).execute();
            new Delete().from(LastVehicleSynthesis.class).execute();
            new Delete().from(VirtualKey.class).execute();
            new Delete().from(Vehicle.class).execute();
            new Delete().from(Key.class).execute();
        } catch (Exception e) {
            OtaLogger.log(Log.WARN, TAG, "resetSdkValues() Exception: " + e.getLocalizedMessage());
        }
        getSecurityManager().setAuthenticated(false);
        isTimeSet = false;
        // mUsedKey still holds the in-memory key after its table row is deleted, so killBluetooth
        // still disconnects the manager and clears the key here.
        killBluetooth();
        // Creates a new device identity; the following log line reports a newly generated access
        // device token.
        getSecurityManager().resetIdentity(true);
        OtaLogger.log(Log.DEBUG, TAG, "New AccessDeviceToken generated");
        // Rebuilt from the stored environment. In configureEnvironment this runs before the new
        // environment is saved, so that method replaces the client a second time afterwards.
        mApi = new KeycoreApi(this, Url.valueOf(getSharedPreferences(KEY_SHARED_PREFERENCE, MODE_PRIVATE).getString(KEY_API_SDK_URL, Url.PRODUCTION.toString())));
    }

    /**
     * Turns a push JSON string into SDK calls; a message that parses to null or has no action is
     * dropped before the switch.
     */
    private void onReceivePushEvent(String serverData) {
        Gson gson = new Gson();
        PushMessage message = gson.fromJson(serverData, PushMessage.class);
        if (message == null || message.getMessageAction() == null){
            return;
        }
        // keyId may be null; for the end-key path that surfaces as an exception from the request
        // builder or endKey and is handled by the catch below.
        Long keyId = message.getKeyId();
        OtaPushEvent action = message.getMessageAction();

        // A message with no or an unknown action is ignored above; actions not listed are ignored.
        switch (action) {
            case CANCEL_KEY:
            case RESTITUTE_KEY:
                try {
                    // CANCEL_KEY and RESTITUTE_KEY share this path and end the key by id; the
                    // result reaches push listeners through EndKeyPushCallback.
                    OtaKeyRequest request = new OtaKeyRequest.EndKeyBuilder(keyId).create();
                    endKey(request,new EndKeyPushCallback(this,keyId));
                } catch (Exception e) {
                    // Any exception, including CoreException when the SDK is not authenticated, is
                    // reported to push listeners as a restitute-key event with HTTP_UNDEFINED and
                    // ERROR_SDK_OBJECT_NOT_FOUND, whichever of the two actions arrived.
                    OtaLogger.log(Log.ERROR, TAG, "IllegalArgumentException: " + e.getLocalizedMessage());
                    OtaPushData data = OtaPushDataFactory.createRestituteKeyEvent(keyId);
                    dispatchPushEventFailure(data, HttpStatus.HTTP_UNDEFINED, ApiCode.ERROR_SDK_OBJECT_NOT_FOUND);
                }
                break;
            case GET_KEYS:
                try {
                    // Refreshes every key from the server; an exception here is only logged and no
                    // push listener is told.
                    getKeys(new KeysCallbackAdapter(this));
                } catch (Exception e) {
                    OtaLogger.log(Log.ERROR, TAG, "getKeys Exception: " + e.getLocalizedMessage());
                }
                break;
            case CREATE_KEY:
                try {
                    // Fetches the newly created key by its id; like GET_KEYS, a failure to start
                    // the request is only logged.
                    OtaKeyRequest request = new OtaKeyRequest.GetKeyBuilder().setOtaId(keyId).create();
                    getKey(request,new KeyCallbackAdapter(this,keyId));
                } catch (Exception e) {
                    OtaLogger.log(Log.ERROR, TAG, "getKey Exception: " + e.getLocalizedMessage());
                }
                break;

        }
    }

    /**
     * Notifies every registered push listener, skipping null entries, on the calling thread; with
     * no listeners registered the data is dropped.
     */
    final void dispatchPushEventSuccess(OtaPushData otaPushData) {
        for (PushEventListener listener : mPushEventCallback.values()) {
            if (listener != null) {
                listener.onPushEvent(otaPushData);
            }
        }
    }

    /**
     * Failure counterpart of dispatchPushEventSuccess: every non-null push listener receives the
     * data together with the HTTP status and API code.
     */
    final void dispatchPushEventFailure(OtaPushData otaPushData, com.callebex.sdk.service.api.enumerator.HttpStatus httpStatus, com.callebex.sdk.service.api.enumerator.ApiCode apiCode) {
        for (PushEventListener listener : mPushEventCallback.values()) {
            if (listener != null) {
                listener.onPushError(otaPushData, httpStatus, apiCode);
            }
        }
    }


    /**
     * Builds the API client for the stored environment, defaulting to PRODUCTION when nothing is
     * stored.
     */
    private void initializeApi() {
        mApi = new KeycoreApi(this, Url.valueOf(getSharedPreferences(KEY_SHARED_PREFERENCE, MODE_PRIVATE).getString(KEY_API_SDK_URL, Url.PRODUCTION.toString())));
    }

    /**
     * Initialize the Keycore API instance in order to change the environment
     * @param url the environment to use
     */
    protected void configureEnvironment(Url url) {
        // A null url is only logged. The same url as stored only logs a warning and keeps all
        // data. A different url wipes everything through resetSdkValues, saves the new name
        // asynchronously with apply, and replaces the client. For example, stored PRODUCTION with
        // another constant passed triggers a full reset.
        if (url != null) {
            SharedPreferences preferences = getSharedPreferences(KEY_SHARED_PREFERENCE, MODE_PRIVATE);
            Url oldUrl = Url.valueOf(preferences.getString(KEY_API_SDK_URL, Url.PRODUCTION.toString()));
            if (oldUrl != url) {
                resetSdkValues();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(KEY_API_SDK_URL, url.toString());
                editor.apply();
                mApi = new KeycoreApi(this, url);
            } else {
                OtaLogger.log(Log.WARN, TAG, "configureEnvironment() Environment already configured with this value");
            }
        } else {
            OtaLogger.log(Log.ERROR, TAG, "configureEnvironment() field missing");
        }
    }


    /**
     * Preconditions: authenticated (CoreException otherwise) and a key with a non-null, non-zero
     * otaId (NullPointerException otherwise). Selecting the key that is already in use only posts
     * the callback to the main thread; any other key is switched by SwitchToKeyTask on the
     * database thread.
     */
    protected void switchToKey(final OtaKey key, final SwitchToKeyCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (key == null || key.getOtaId() == null || key.getOtaId() == 0) {
            throw new NullPointerException("key cannot be null");
        }
        // Ids are compared with equals, so two distinct Long objects holding the same value count
        // as the same key.
        if (mUsedKey != null && mUsedKey.getOtaId().equals(key.getOtaId())) {
            OtaLogger.log(Log.WARN,TAG,"Key is already used");
            if (callback != null){
                mainThread.post(new NotifyKeySwitchedTask(this,callback));
            }
        } else {
            databaseExecutor.execute(new SwitchToKeyTask(this,key,callback));
        }
    }

    /**
     * Get app ID
     * @return app id
     */
    protected String getAppId() {
        return getSecurityManager().getAppUuid();
    }

    /**
     * Performs an open session
     */
    protected void openSession(OtaSessionRequest request, final AuthenticateCallback callback) {
        // Validation runs before the authenticated check, so an invalid request throws even when a
        // session already exists.
        if (request == null || !request.isValid()) {
            throw new IllegalArgumentException(request == null ? "OtaSessionRequest object cannot be null" : "OtaSessionRequest has missing mandatory fields");
        }
        // With a session already open, the callback fires synchronously on the caller's thread and
        // no network call is made.
        if (getSecurityManager().isAuthenticated()) {
            if (callback != null) {
                callback.onAuthenticated();
            }
            return;
        }
        // With a sender id, GcmHelper is started with GcmAuthListener, which holds the request and
        // callback for the rest of the session setup; without one the session opens at once with
        // no push id.
        if (!TextUtils.isEmpty(request.getGcmSenderId())) {
            new GcmHelper(this, request.getGcmSenderId(), new GcmAuthListener(this,request, callback));
        } else {
            openInternalSession(request, null, callback);
        }
    }

    /**
     * Builds the wire request from the caller's request, adds the default locale's language code
     * (for example "fr") and the push id, which may be null. It stores the device token before
     * calling authenticate, so the token is saved even when authentication then fails.
     */
    final void openInternalSession(OtaSessionRequest internalRequest, String pushId, final AuthenticateCallback callback) {
        SdkSessionRequest sdkSessionRequest = new SdkSessionRequest(internalRequest);
        sdkSessionRequest.setLocale(Locale.getDefault().getLanguage());
        sdkSessionRequest.setPushDeviceId(pushId);
        getSecurityManager().setTokenDevice(internalRequest.getDeviceToken());
        mApi.authenticate(sdkSessionRequest, new AuthenticateApiCallback(this,callback));
    }

    /**
     * Performs a close session
     */
    protected void closeSession() {
        // Closing is the same as fetching the token with fromSettings true: every local table, the
        // session and the identity are reset, and the returned token is discarded.
        getAccessDeviceToken(true);
    }

    protected String getAccessDeviceToken() {
        return getAccessDeviceToken(false);
    }

    /**
     * With fromSettings true the reset runs first, so the encoded UUIDs returned belong to the
     * newly generated identity.
     */
    protected String getAccessDeviceToken(boolean fromSettings) {
        if (fromSettings) {
            resetSdkValues();
        }
        return getSecurityManager().getEncodedUuids();
    }

    /**
     * Runs the database query on the caller's thread; use the DataLoader overload to keep it off
     * the main thread.
     */
    protected List<OtaVehicleData> getVehicleDataHistory(final OtaKey otaKey) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaKey == null) {
            throw new IllegalArgumentException("OtaKey input object parameter is not supposed to be null");
        }
        List<VehicleSynthesis> vehicleSynthesisList = vehicleSynthesisService.getVehicleSynthesisList(otaKey);
        return OtaDataMapper.toOtaVehicleDataList(vehicleSynthesisList);
    }

    /**
     * Counts the stored virtual keys for the key without the authentication check the neighbouring
     * methods make.
     */
    protected int getRemainingTokenAmount(OtaKey otaKey) {
        return keyService.countVirtualKeys(otaKey);
    }

    /**
     * Reads the per-key last-synthesis row kept up to date by saveSynthesis, synchronously on the
     * caller's thread.
     */
    protected OtaLastVehicleData getLastVehicleData(final OtaKey otaKey) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaKey == null) {
            throw new IllegalArgumentException("OtaKey input object parameter is not supposed to be null");
        }
        LastVehicleSynthesis lastVehicleSynthesis = lastVehicleSynthesisService.getLastVehicleSynthesis(otaKey);
        return OtaDataMapper.toOtaLastVehicleData(lastVehicleSynthesis);
    }

    /**
     * Asynchronous form of the history query; unlike the synchronous form it does not reject a
     * null key here, and the query runs in LoadVehicleDataTask on the database thread.
     */
    protected void getVehicleDataHistory(final OtaKey otaKey, final DataLoader<List<OtaVehicleData>> dataLoader) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        databaseExecutor.execute(new LoadVehicleDataTask(this,otaKey,dataLoader));
    }

    /**
     * Lazily creates the preferences object on first use, without locking.
     */
    private com.callebex.sdk.prefs.SdkPreferences getSecurityManager() {
        if (mOtaSecurityManager == null) {
            mOtaSecurityManager = new com.callebex.sdk.prefs.SdkPreferences();
        }
        return mOtaSecurityManager;
    }

    /**
     * Check if the device support BLE
     * @return support
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isDeviceSupportBle() {
        // BLE needs API 18 (JELLY_BEAN_MR2) or later and the FEATURE_BLUETOOTH_LE system feature;
        // getBleManager throws when this is false.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Check if the device support NFC
     * @return support
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isDeviceSupportNfc() {
        NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        // getDefaultAdapter returns an adapter whenever the hardware exists, even if the user has
        // switched NFC off, so this checks hardware support and not whether NFC is enabled.
        return nfcManager.getDefaultAdapter() != null;
    }

    /**
     * Needs both a stored synthesis that converts to a VehicleSynthesis and at least one stored
     * event; otherwise the callback gets NO_OPERATION. Devices without NFC get
     * FEATURE_NOT_AVAILABLE. The checks run even with a null callback, and only NfcException is
     * routed to onNfcError.
     */
    protected void getLastNfcData(LastNfcDataCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        try {
            if (!isDeviceSupportNfc()) {
                throw new com.callebex.sdk.nfc.exception.NfcException("Device does not support NFC", NfcError.FEATURE_NOT_AVAILABLE);
            }
            Synthesis synthesisLowLevel = getLastNfcVehicleData();
            VehicleSynthesis vehicleSynthesis = CsmConverter.toVehicleSynthesis(synthesisLowLevel);
            List<EventValue> eventValueList = getLastNfcEvents();
            boolean hasNfcEvents = eventValueList != null && eventValueList.size() > 0;

            if (vehicleSynthesis == null || !hasNfcEvents) {
                throw new com.callebex.sdk.nfc.exception.NfcException("No NFC operation occurred", NfcError.NO_OPERATION);
            }
            if (callback != null) {
                // Only the event at index 0 is reported, paired with the stored synthesis.
                EventValue eventValue = eventValueList.get(0);
                OtaEvent event = CsmConverter.toOtaEvent(eventValue.getEventByte());
                OtaVehicleData vehicleData = OtaDataMapper.toOtaVehicleData(vehicleSynthesis);
                callback.onNfcLastData(event, vehicleData);
            }
        } catch (com.callebex.sdk.nfc.exception.NfcException e) {
            if (callback != null) {
                callback.onNfcError(e.getError());
            }
        }
    }


    /**
     * Register to NFC events
     * @param requestCode an id unique
     * @return success
     */
    protected boolean registerNfcEvent(int requestCode, NfcEventCallback callback) {
        // The NFC support check runs first, so on a device without NFC even a null callback
        // returns false through the catch. A request code already in use is replaced after a
        // warning.
        try {
            if (!isDeviceSupportNfc()) {
                throw new com.callebex.sdk.nfc.exception.NfcException("Device does not support NFC", NfcError.FEATURE_NOT_AVAILABLE);
            }
            if (callback == null) {
                OtaLogger.log(Log.ERROR, TAG, "NfcEventCallback can not be null");
                return false;
            }
            if (mNfcEventCallback.get(requestCode) != null) {
                OtaLogger.log(Log.WARN, TAG, "register NFC Event on an existing one");
            }
            OtaLogger.log(Log.DEBUG, TAG, "register NFC listener with id " + requestCode);
            mNfcEventCallback.put(requestCode, callback);
            return true;
        } catch (com.callebex.sdk.nfc.exception.NfcException e) {
            OtaLogger.log(Log.ERROR, TAG, "Cannot register NFC listener because: " + e.getMessage());
            return false;
        }
    }


    /**
     * Unlike NFC and BLE registration there is no feature check; a null listener returns false and
     * a reused request code overwrites the earlier listener.
     */
    protected boolean registerPushEvent(int requestCode, PushEventListener callback) {
        if (callback == null) {
            OtaLogger.log(Log.ERROR, TAG, "PushEventListener can not be null");
            return false;
        }
        if (mPushEventCallback.get(requestCode) != null) {
            OtaLogger.log(Log.WARN, TAG, "Register PUSH Event on an existing one");
        }
        OtaLogger.log(Log.DEBUG, TAG, "Register PUSH callback with id " + requestCode);
        mPushEventCallback.put(requestCode, callback);
        return true;
    }

    /**
     * Unregister a push event
     * @param requestCode an id unique
     * @return success
     */
    protected boolean unregisterPushEvent(int requestCode) {
        // Returns false when nothing is registered under the code; otherwise removes it and
        // returns true.
        PushEventListener oldCallback = mPushEventCallback.get(requestCode);
        if (oldCallback == null) {
            OtaLogger.log(Log.ERROR, TAG, "No PUSH callback registered with the id " + requestCode);
            return false;
        } else {
            OtaLogger.log(Log.DEBUG, TAG, "Unregister PUSH callback with id " + requestCode);
            return mPushEventCallback.remove(requestCode) != null;
        }
    }

    /**
     * Unregister NFC receiver
     * @param requestCode an id unique
     * @return success
     */
    protected boolean unregisterNfcEvent(int requestCode) {
        // Same contract as unregisterPushEvent, applied to the NFC listener map.
        NfcEventCallback oldCallback = mNfcEventCallback.get(requestCode);
        if (oldCallback == null) {
            OtaLogger.log(Log.ERROR, TAG, "No NFC listener registered with the id " + requestCode);
            return false;
        } else {
            OtaLogger.log(Log.DEBUG, TAG, "Unregister NFC listener with id " + requestCode);
            return mNfcEventCallback.remove(requestCode) != null;
        }
    }

    /**
     * This is for debugging purposes
     */
    protected void debugSetAccessDevice(String appKey, String accessKey) {
        // Refuses unless OtaLogger is in debug mode; otherwise it overwrites the stored app and
        // access UUIDs directly.
        if (!OtaLogger.isInDebugMode()) {
            OtaLogger.log(Log.ERROR, TAG, "Not available in release mode, use CalleBexApplication#setDebugMode(boolean) to change this for debugging purposes");
            return;
        }
        OtaLogger.log(Log.WARN, TAG, "Only available for debugging purposes, do not forget to remove when releasing");
        getSecurityManager().setUuids(appKey, accessKey);
    }

    /**
     * Asynchronously get local keys
     * @param dataLoader the dataLoader
     */
    protected void getLocalKeys(final DataLoader<List<OtaKey>> dataLoader) {
        // Runs the key query in LoadLocalKeysTask on the database thread; the authentication check
        // happens on the caller's thread before queuing.
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        databaseExecutor.execute(new LoadLocalKeysTask(this,dataLoader));
    }

    /**
     * Synchronously get local keys
     * @return keys
     */
    protected List<OtaKey> getLocalKeys() {
        // Synchronous variant: the query runs on the caller's thread and its result is mapped to
        // OtaKey objects.
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        List<Key> keys = keyService.getKeys();
        return OtaDataMapper.toOtaKeyList(keys);
    }

    /**
     * Check whether the SDK is authenticated or not
     * @return the auth session status
     */
    protected boolean isAuthenticated() {
        return getSecurityManager().isAuthenticated();
    }

    /**
     * A new NfcStorage is built on each call over the application context, so it reads whatever
     * the NFC receiver stored last.
     */
    private List<EventValue> getLastNfcEvents() {
        com.callebex.sdk.nfc.NfcStorage storage = new com.callebex.sdk.nfc.NfcStorage(getApplicationContext());
        return storage.getEventValues();
    }

    private Synthesis getLastNfcVehicleData() {
        com.callebex.sdk.nfc.NfcStorage storage = new com.callebex.sdk.nfc.NfcStorage(getApplicationContext());
        return storage.getSynthesis();
    }

    /**
     * On the first call with no key in memory the used key is loaded from the database and cached
     * in mUsedKey; later calls return the cached key mapped to an OtaKey.
     */
    protected OtaKey getUsedKey() {
        if (mUsedKey == null) {
            mUsedKey = keyService.findUsedKey();
        }
        return OtaDataMapper.toOtaKey(mUsedKey);
    }

    /**
     * Updates the field and, when the NFC receiver exists, its copy of the key, so both point at
     * the same key; passing null clears both.
     */
    final void setUsedKey(Key key) {
        mUsedKey = key;
        if (nfcReceiver != null) {
            nfcReceiver.setUsedKey(mUsedKey);
        }
    }

    /**
     * Same sequence as the other key calls: authentication check, request validation
     * (IllegalArgumentException for null or incomplete), conversion to SdkKeyRequest, then an
     * async API call whose result goes through CreateKeyAdapter.
     */
    protected void createKey(OtaKeyRequest request, final CreateKeyCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (request == null || !request.isValid()) {
            throw new IllegalArgumentException(request == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");
        }

        SdkKeyRequest sdkKeyRequest = new SdkKeyRequest(request);
        mApi.createKey(sdkKeyRequest, new CreateKeyAdapter(this,callback));
    }

    /**
     * An ACCESS_DENIED code wipes every local table and the session before the caller's callback
     * runs, so the callback already sees an unauthenticated SDK; other codes are only forwarded.
     */
    final void dispatchApiFailure(ApiErrorCallback callback, HttpStatus httpStatus, ApiCode apiCode) {
        if (apiCode == ApiCode.ACCESS_DENIED) {
            resetSdkValues();
        }
        if (callback != null) {
            callback.onApiError(httpStatus, apiCode);
        }
    }

    /**
     * Requests new virtual-key tokens for the key; the reply is handled by
     * GenerateTokensApiCallback.
     */
    protected void generateVirtualKeys(OtaKeyRequest request, final GenerateTokensCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (request == null || !request.isValid()) {
            throw new IllegalArgumentException(request == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");
        }
        SdkKeyRequest sdkKeyRequest = new SdkKeyRequest(request);
        mApi.generateToken(sdkKeyRequest, new GenerateTokensApiCallback(this,callback));
    }

    /**
     * Enables the key on the server; the result is delivered through EnableKeyApiCallback.
     */
    protected void enableKey(final OtaKeyRequest request, final EnableKeyCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (request == null || !request.isValid()) {
            throw new IllegalArgumentException(request == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");
        }

        SdkKeyRequest sdkKeyRequest = new SdkKeyRequest(request);
        mApi.enableKey(sdkKeyRequest, new EnableKeyApiCallback(this,callback));
    }

    /**
     * Sends the changed key fields to the server; the result is delivered through
     * UpdateKeyApiCallback.
     */
    protected void updateKey(OtaKeyRequest request, final UpdateKeyCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (request == null || !request.isValid()) {
            throw new IllegalArgumentException(request == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");
        }
        SdkKeyRequest sdkKeyRequest = new SdkKeyRequest(request);
        mApi.updateKey(sdkKeyRequest, new UpdateKeyApiCallback(this,callback));
    }

    /**
     * Ends a key asynchronously
     * @param request the key request to end
     * @param callback the success and/or failure callback
     */
    protected void endKey(OtaKeyRequest request, final EndKeyCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // Validation and queuing happen under locker, the same monitor getBleManager holds. The
        // work itself runs later in EndKeyTask on the database thread.
        synchronized (locker) {
            if (request == null || !request.isValid()) {
                throw new IllegalArgumentException(request == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");
            }

            databaseExecutor.execute(new EndKeyTask(this, request,callback));
        }
    }

    /**
     * Fetches one key from the server; the push CREATE_KEY path also uses it, with
     * KeyCallbackAdapter as the callback.
     */
    protected void getKey(OtaKeyRequest request, final GetKeyCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (request == null || !request.isValid()) {
            throw new IllegalArgumentException(request == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");
        }
        SdkKeyRequest sdkKeyRequest = new SdkKeyRequest(request);
        mApi.getKey(sdkKeyRequest, new GetKeyApiCallback(this,callback));
    }

    /**
     * Does nothing unless a used key is in memory. With a manager, the connection callback
     * installed by listenBleEvent is removed before the disconnect, the manager is dropped and the
     * foreground notification is stopped. Either way the used key is cleared.
     */
    final void killBluetooth() {
        if (mUsedKey != null) {
            if (mBleManager != null) {
                OtaLogger.log(Log.WARN, TAG, "killing bluetooth !");
                mBleManager.setConnectionCallback(null);
                mBleManager.disconnect();
                mBleManager = null;
                stopKeepServiceAlive();
            }
            setUsedKey(null);
        }
    }

    protected void getKeys(final GetKeysCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // Lists every key from the server; the result goes through GetKeysApiCallback.
        mApi.getKeys(new GetKeysApiCallback(this, callback));
    }

    /**
     * Uses only the in-memory used key and does not load it from the database, so it returns null
     * until a key has been selected or loaded.
     */
    protected OtaVehicleData getLastVehicleData() {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (mUsedKey == null) {
            OtaLogger.log(Log.ERROR, TAG, "No used key for now...");
            return null;
        }
        return OtaDataMapper.toOtaVehicleData(vehicleSynthesisService.getLastVehicleSynthesis(mUsedKey));
    }

    /**
     * The synchronized modifier only covers queuing; the sync itself runs later in
     * SyncVehicleDataTask on the database thread.
     */
    protected synchronized void syncVehicleData(final SyncVehicleDataCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        databaseExecutor.execute(new SyncVehicleDataTask(this, callback));
    }

    protected void getVehicles(OtaVehicleRequest request, final GetVehiclesCallback getVehiclesCallback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (request == null || !request.isValid()) {
            throw new IllegalArgumentException(request == null ? "OtaVehicleRequest object cannot be null" : "OtaVehicleRequest has missing mandatory fields");
        }
        // Only page and size are copied from the caller's request into the wire request.
        SdkVehicleRequest sdkVehicleRequest = new SdkVehicleRequest();
        sdkVehicleRequest.setPage(request.getPage());
        sdkVehicleRequest.setSize(request.getSize());
        mApi.getVehicles(sdkVehicleRequest, new VehiclesCallbackAdapter(this, getVehiclesCallback));
    }

    /**
     * Returns without calling the listener when there is no random value, no used key or no
     * vehicle on the key; otherwise the API is asked for a time for the vehicle's otaId and the
     * random value, and the reply goes through RtcTimeCallbackAdapter.
     */
    final void setSecuredRtcTime(RtcTime rtcRandom, final com.callebex.sdk.ble.callback.RtcTimeListener callback) {
        if (rtcRandom == null) {
            return;
        }
        if (mUsedKey == null) {
            return;
        }
        Vehicle vehicle = mUsedKey.getVehicle();
        if (vehicle == null) {
            return;
        }
        String rnd = rtcRandom.getRandom();
        mApi.getRtcTime(mUsedKey.getVehicle().getOtaId(), rnd, new RtcTimeCallbackAdapter(this, callback));
    }

    /**
     * Start scanning
     * @param callback to be notified when the sdk detects the vehicle in range
     */
    protected void scan(BleScanCallback callback) {
        // Uses scan mode 2 (low latency) from API 21 and 0 (low power) below it, following the
        // values listed in the next method's documentation.
        scan(android.os.Build.VERSION.SDK_INT >= 21 ? 2 : 0, callback);
    }

    /**
     * Start scanning
     * @param scanMode BLE SCAN LOW POWER (0), LOW LATENCY (2) or BALANCED (1)
     * @param callback to be notified when the sdk detects the vehicle in range
     */
    protected void scan(int scanMode, BleScanCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // getBleManager can throw (no BLE, key being ended, no used key); a null return means the
        // used key has no virtual key, which is reported as TOKENS_EMPTY.
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        getBleManager().startScan(scanMode, new ScanCallbackAdapter(this, callback));
    }

    /**
     * Stops the Bluetooth scan
     */
    protected void stopScanning() {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // Nothing to stop when no manager can be built; the check still calls getBleManager, which
        // may throw for the reasons listed on scan.
        if (getBleManager() == null) {
            return;
        }
        getBleManager().stopScanning();
    }

    /**
     * Connect to the vehicle
     * @param callback to be notified when the sdk connects to the vehicle
     */
    protected void connect(boolean showNotification, BleConnectionCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }

        // showNotification travels with the adapter so the connection result can decide whether to
        // show the foreground notification.
        getBleManager().connect(new ConnectCallbackAdapter(this, showNotification, callback));
    }

    /**
     * Connect to the vehicle
     * @param callback to be notified when the sdk connects to the vehicle
     */
    protected void connect(BleConnectionCallback callback) {
        // The one-argument form connects with the notification shown.
        connect(true, callback);
    }

    protected boolean registerBleEvents(int requestCode, BleListener callback) {
        try {
            // Checks only the BLE system feature, not the API level that isDeviceSupportBle also
            // requires, so registration can succeed where getBleManager later throws.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                throw new com.callebex.sdk.ble.error.BleException(BleError.BLE_NOT_AVAILABLE, "Bluetooth Low energy is not available");
            }
            if (callback == null) {
                OtaLogger.log(Log.ERROR, TAG, "BleListener can not be null");
                return false;
            }
            if (mBleEventCallback.get(requestCode) != null) {
                OtaLogger.log(Log.WARN, TAG, "register BLE Event on an existing one");
            }
            OtaLogger.log(Log.DEBUG, TAG, "register BLE listener with id " + requestCode);
            mBleEventCallback.put(requestCode, callback);
            return true;
        } catch (com.callebex.sdk.ble.error.BleException e) {
            OtaLogger.log(Log.ERROR, TAG, "Cannot register BLE listener because: " + e.getMessage());
            return false;
        }
    }

    /**
     * Unregister a callback using the request code
     * @return success
     */
    protected boolean unregisterBleEvent(int requestCode) {
        // Same contract as the push and NFC variants: false when no listener is registered under
        // the code.
        BleListener oldCallback = mBleEventCallback.get(requestCode);
        if (oldCallback == null) {
            OtaLogger.log(Log.ERROR, TAG, "no BLE listener registered with the id " + requestCode);
            return false;
        } else {
            OtaLogger.log(Log.DEBUG, TAG, "unregister BLE listener with id " + requestCode);
            return mBleEventCallback.remove(requestCode) != null;
        }
    }

    /**
     * Disconnect from the vehicle
     * @param callback to be notified when the sdk disconnects succeed or not to the vehicle
     */
    protected void disconnect(final BleDisconnectionCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        // The time flag is cleared so that the next connection goes through clock configuration
        // again; the disconnection result comes back through DisconnectCallbackAdapter installed
        // as the GATT listener.
        isTimeSet = false;
        getBleManager().setGattListener(new DisconnectCallbackAdapter(this, callback));
    }

    /**
     * Ignores a null synthesis or one with no raw data. Without a key in memory it loads the used
     * key from the database and, when there is none, logs and drops the data. Otherwise it adds
     * the synthesis to the history table and then updates that key's last-synthesis row.
     */
    private void saveSynthesis(VehicleSynthesis rtcVehicleSynthesis) {
        if (rtcVehicleSynthesis == null || rtcVehicleSynthesis.getRawSynthesis() == null) {
            return;
        }
        if (mUsedKey == null) {
            Key usedKey = keyService.findUsedKey();
            if (usedKey == null) {
                OtaLogger.log(Log.ERROR, TAG, "No used key found ??!!");
                return;
            }
            setUsedKey(usedKey);
        }
        vehicleSynthesisService.addVehicleSynthesis(rtcVehicleSynthesis);
        lastVehicleSynthesisService.updateLastVehicleSynthesis(mUsedKey, rtcVehicleSynthesis);
    }

    /**
     * Each vehicle action follows the same order: authentication, a manager (TOKENS_EMPTY when
     * absent), then a token from keyService for the used key with the flag true, where
     * getBleManager passes false. A missing token is also TOKENS_EMPTY; otherwise the action is
     * sent with the key, the token and an adapter for the result.
     */
    protected void unlockDoors(boolean showNotification, BleUnlockDoorsCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        VirtualKey otaToken = keyService.getVirtualKey(mUsedKey, true);
        if (otaToken == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        getBleManager().sendVehicleAction(showNotification, VehicleAction.UNLOCK_DOORS, mUsedKey, otaToken, new UnlockDoorsAdapter(this,callback,showNotification));
    }

    protected void unlockDoors(boolean showNotification, boolean justUnlockDoor, BleUnlockDoorsCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        // Example: csmVersion 12.0 with justUnlockDoor false selects UNLOCK_DOORS_NO_AUTH_START;
        // csmVersion 11.5, a null csmVersion, or justUnlockDoor true selects UNLOCK_DOORS.
        VehicleAction action = csmVersion != null && csmVersion >= 12 && !justUnlockDoor ? VehicleAction.UNLOCK_DOORS_NO_AUTH_START : VehicleAction.UNLOCK_DOORS;

        VirtualKey otaToken = keyService.getVirtualKey(mUsedKey, true);
        if (otaToken == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        getBleManager().sendVehicleAction(showNotification, action, mUsedKey, otaToken, new UnlockDoorsEngineAdapter(this,callback,justUnlockDoor,showNotification));
    }

    /**
     * Locks the doors; the token checks match unlockDoors, and LockDoorsAdapter receives the
     * result.
     */
    protected void lockDoors(boolean showNotification, BleLockDoorsCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        VirtualKey otaToken = keyService.getVirtualKey(mUsedKey, true);
        if (otaToken == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        getBleManager().sendVehicleAction(showNotification, VehicleAction.LOCK_DOORS, mUsedKey, otaToken, new LockDoorsAdapter(this,callback,showNotification));
    }

    /**
     * This method and the five after it differ only in the VehicleAction constant and the adapter
     * class; the checks and token handling are the same as in unlockDoors.
     */
    protected void unnamedActionOne(boolean showNotification, BleUnnamedActionOneCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        VirtualKey otaToken = keyService.getVirtualKey(mUsedKey, true);
        if (otaToken == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        getBleManager().sendVehicleAction(showNotification, VehicleAction.UNNAMED_ACTION_ONE, mUsedKey, otaToken, new UnnamedActionOneAdapter(this,callback,showNotification));
    }

    protected void unnamedActionTwo(boolean showNotification, BleUnnamedActionTwoCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        VirtualKey otaToken = keyService.getVirtualKey(mUsedKey, true);
        if (otaToken == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        getBleManager().sendVehicleAction(showNotification, VehicleAction.UNNAMED_ACTION_TWO, mUsedKey, otaToken, new UnnamedActionTwoAdapter(this,callback,showNotification));
    }

    protected void unnamedActionThree(boolean showNotification, final BleUnnamedActionThreeCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        VirtualKey otaToken = keyService.getVirtualKey(mUsedKey, true);
        if (otaToken == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        getBleManager().sendVehicleAction(showNotification, VehicleAction.UNNAMED_ACTION_THREE, mUsedKey, otaToken, new UnnamedActionThreeAdapter(this,callback,showNotification));
    }

    protected void unnamedActionFour(boolean showNotification, BleUnnamedActionFourCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        VirtualKey otaToken = keyService.getVirtualKey(mUsedKey, true);
        if (otaToken == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        getBleManager().sendVehicleAction(showNotification, VehicleAction.UNNAMED_ACTION_FOUR, mUsedKey, otaToken, new UnnamedActionFourAdapter(this,callback,showNotification));
    }

    protected void unnamedActionFive(boolean showNotification, BleUnnamedActionFiveCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        VirtualKey otaToken = keyService.getVirtualKey(mUsedKey, true);
        if (otaToken == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        getBleManager().sendVehicleAction(showNotification, VehicleAction.UNNAMED_ACTION_FIVE, mUsedKey, otaToken, new UnnamedActionFiveAdapter(this,callback,showNotification));
    }

    protected void unnamedActionSix(boolean showNotification, BleUnnamedActionSixCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        VirtualKey otaToken = keyService.getVirtualKey(mUsedKey, true);
        if (otaToken == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        getBleManager().sendVehicleAction(showNotification, VehicleAction.UNNAMED_ACTION_SIX, mUsedKey, otaToken, new UnnamedActionSixAdapter(this,callback,showNotification));
    }

    /**
     * Enables the engine through the same token checks; EnableEngineAdapter receives the outcome.
     */
    protected void enableEngine(boolean showNotification, BleEnableEngineCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        VirtualKey otaToken = keyService.getVirtualKey(mUsedKey, true);
        if (otaToken == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        getBleManager().sendVehicleAction(showNotification, VehicleAction.ENABLE_ENGINE, mUsedKey, otaToken, new EnableEngineAdapter(this,callback,showNotification));
    }

    /**
     * Disables the engine through the same token checks; DisableEngineAdapter receives the
     * outcome.
     */
    protected void disableEngine(boolean showNotification, BleDisableEngineCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        VirtualKey otaToken = keyService.getVirtualKey(mUsedKey, true);
        if (otaToken == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        getBleManager().sendVehicleAction(showNotification, VehicleAction.DISABLE_ENGINE, mUsedKey, otaToken, new DisableEngineAdapter(this,callback,showNotification));
    }

    /**
     * Logs the raw synthesis, or the word "Error" when it is missing, with the email flag set.
     * Missing data becomes TIME_OUT_VEHICLE_DATA. Otherwise the synthesis is saved before the
     * callback, so code reading the history from the callback already sees the new row.
     */
    final void handleCsmDataCallback(String actionId, BleVehicleDataCallback callback, VehicleSynthesis rtcVehicleSynthesis) {
        String synthesis = rtcVehicleSynthesis != null && rtcVehicleSynthesis.getRawSynthesis() != null ? rtcVehicleSynthesis.getRawSynthesis() : "Error";
        log(actionId, null, LogSource.EXTERNAL, "onCsmData::" + synthesis, null, true);

        if (rtcVehicleSynthesis == null || rtcVehicleSynthesis.getRawSynthesis() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TIME_OUT_VEHICLE_DATA);
            }
            return;
        }
        saveSynthesis(rtcVehicleSynthesis);
        if (callback != null) {
            callback.onVehicleDataUpdated(OtaDataMapper.toOtaVehicleData(rtcVehicleSynthesis));
        }
    }

    /**
     * Bluetooth state
     * @return the current Bluetooth state, or DISCONNECTED on error
     */
    protected BluetoothState getBluetoothState() {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // Any exception, including the ones getBleManager throws when no manager can be obtained,
        // is logged and turned into DISCONNECTED.
        try {
            return getBleManager().getBluetoothState();
        } catch (Exception e) {
            OtaLogger.log(Log.ERROR, TAG, "getBluetoothState::Error::" + e.getMessage());
        }
        return BluetoothState.DISCONNECTED;
    }

    /**
     * Check whether the user is connected to a vehicle or not
     * @return connected
     */
    protected boolean isConnectedToVehicle() {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        try {
            // Compares the reported state with CONNECTED; getBluetoothState already turns its own
            // failures into DISCONNECTED, so that case yields false.
            return getBluetoothState() == BluetoothState.CONNECTED;
        } catch (Exception e) {
            OtaLogger.log(Log.ERROR, TAG, "isConnectedToVehicle::Error::" + e.getMessage());
        }
        return false;
    }

    /**
     * check if operation is in progress to allow sending a new command
     * @return operation in progress
     */
    protected boolean isOperationInProgress(){
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // False when there is no manager; getBleManager may still throw for an unsupported device,
        // a key being ended or no used key.
        return getBleManager() != null && getBleManager().isOperationPending();
    }

    protected void getVehicleData(BleVehicleDataCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        // Reads the vehicle synthesis for the used key; VehicleDataAdapter receives the result.
        getBleManager().processKey(mUsedKey, new VehicleDataAdapter(this,callback));
    }

    /**
     * Expects mBleManager to be non-null; getBleManager calls it right after building the manager.
     */
    private void listenBleEvent() {
        mBleManager.setConnectionCallback(new BleEventListener(this));
    }

    /**
     * If processKey throws, listeners still receive the operation and state decoded from the event
     * byte, logged with an Exception marker, so an event is not lost for lack of a synthesis.
     */
    final void getVehicleDataOnEvent(EventValue eventValue) {
        try {
            getBleManager().processKey(mUsedKey, new EventValueHandler(eventValue));
        } catch (Exception e) {
            OtaOperation bleOperation = CsmConverter.toOtaOperation(eventValue.getEventByte());
            OtaState bleState = CsmConverter.toOtaState(eventValue.getEventByte());
            log("listenBleEvent", "Registered listeners:" + mBleEventCallback.size(), LogSource.CSM, "onActionPerformed", "Op:" + bleOperation + ",St:" + bleState + ",Error:Exception", false);
            dispatchBleActionPerformed(bleOperation, bleState);
        }
    }

    /**
     * Runs on the calling thread and skips null listeners; the two dispatch methods share the BLE
     * listener map.
     */
    final void dispatchBleActionPerformed(OtaOperation bleOperation, OtaState bleState) {
        for (BleListener bleListener : mBleEventCallback.values()) {
            if (bleListener != null) {
                bleListener.onActionPerformed(bleOperation, bleState);
            }
        }
    }

    /**
     * Forwards a Bluetooth connection state transition, new state first, to every non-null BLE
     * listener.
     */
    final void dispatchBleStateChanged(BluetoothState newState, BluetoothState oldState) {
        for (BleListener bleListener : mBleEventCallback.values()) {
            if (bleListener != null) {
                bleListener.onBluetoothStateChanged(newState, oldState);
            }
        }
    }

    /**
     * When the time is already set, the error goes straight to the caller. Only NO_TIME_SET,
     * KEY_INVALID, KEY_TOO_EARLY and KEY_TOO_LATE start a time request, whose listener holds the
     * retry action and the caller's callback; any other error is passed through with a log entry.
     */
    final void configureCsmTime(String actionId, BleErrorCallback subCallback, BleError bleError, final RetryableAction retryAction) {
        if (isTimeSet) {
            log(actionId, "configureCsmTime", LogSource.EXTERNAL, "onSdkBleError::" + bleError, "Time already set", true);
            if (subCallback != null) {
                subCallback.onBleError(bleError);
            }
            return;
        }
        if (bleError == BleError.NO_TIME_SET || bleError == BleError.KEY_INVALID || bleError == BleError.KEY_TOO_EARLY || bleError == BleError.KEY_TOO_LATE) {
            getBleManager().askRandomRtcTime(true, new RtcTimeConfigListener(this,actionId,retryAction,subCallback));
        } else {
            log(actionId, "configureCsmTime", LogSource.EXTERNAL, "onSdkBleError::" + bleError, "No need to set time for this error", true);
            if (subCallback != null) {
                subCallback.onBleError(bleError);
            }
        }
    }

    /**
     * Stores the NFC switch in the preferences; nothing else in this service reads it.
     */
    protected void setNfcEnabled(boolean shouldUseNfc) {
        getSecurityManager().setNfcEnabled(shouldUseNfc);
    }

    protected void readRssi(final BleReadRssiCallback callback) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (callback != null) {
                callback.onBleError(BleError.TOKENS_EMPTY);
            }
            return;
        }
        // Starts periodic RSSI reads; results go through RssiReadListener until stopReadRssi is
        // called.
        getBleManager().startRssiPolling(new RssiReadListener(this,callback));
    }


    /**
     * stop reading the rssi
     */
    protected void stopReadRssi() {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // With no manager there is nothing to stop, so the call returns quietly.
        if (getBleManager() != null) {
            getBleManager().stopRssiPolling();
        }
    }

    /**
     * Retrieve the used BLEManager or create a default BLEManager
     * @return the used or default BLE manager
     */
    final BleManager getBleManager() {
        // Everything runs under locker. The checks come in order: BLE support (RuntimeException),
        // key being ended, and then, if no manager exists, a used key from memory or the database
        // (IllegalStateException when none). When the used key has no virtual key, null is
        // returned and the next call tries again.
        synchronized (locker) {
            if (!isDeviceSupportBle()) {
                throw new RuntimeException("Trying to use a Bluetooth Low Energy feature on Android SDK API < 18");
            }
            if (endingBooking) {
                OtaLogger.log(Log.ERROR, TAG, "Key is being ended, please wait for response to this command before any further operations");
                throw new IllegalStateException("Key is being ended, please wait for response to this command before any further operations");
            }
            if (mBleManager == null) {
                if (mUsedKey == null) {
                    //search if we have one enabled key
                    Key usedAndEnabledKey = keyService.findUsedKey();
                    if (usedAndEnabledKey != null) {
                        setUsedKey(usedAndEnabledKey);
                    } else {
                        OtaLogger.log(Log.ERROR, TAG, "No enabled and used key found, create and enable a key first, or switch to an enabled key");
                        throw new IllegalStateException("No enabled and used key found, create and enable a key first, or switch to an enabled key");
                    }
                }
                // The flag false here differs from the true passed by the vehicle-action methods;
                // this token supplies the Bluetooth name that the manager is created with.
                VirtualKey virtualKey = keyService.getVirtualKey(mUsedKey, false);
                if (virtualKey != null) {
                    mBleManager = new BleManager(this, virtualKey.getBluetoothName());
                    // The event listener is set right after creation so BLE events are listened
                    // to from the first use of the manager.
                    listenBleEvent();
                }
            }
            return mBleManager;
        }
    }

    /**
     * Needs the Application class to implement OtaNotificationInterface; a ClassCastException or a
     * null notification falls back to a default. startForeground is in finally, so it also runs
     * before any other exception from getNotification propagates.
     */
    @SuppressWarnings("deprecation")
    final void startKeepServiceAlive() {
        Notification notification = null;
        try {
            notification = ((OtaNotificationInterface) getApplication()).getNotification();
        } catch (ClassCastException e) {
            OtaLogger.log(Log.ERROR, TAG, "The Application class from the project does not implement the OtaNotificationInterface class");
        } finally {
            if (notification == null) {
                OtaLogger.log(Log.WARN, TAG, "Notification was set to null, using Default notification object!");
                // Above JELLY_BEAN the default is built with the SDK's notification builder (its
                // channel from Android 8 on) and launcher icon; at or below it a bare Notification
                // object is used.
                notification = android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ?
                        KeycoreApplication.notificationBuilder(this).setSmallIcon(R.drawable.ic_launcher).build() :
                        new Notification();
            }
            // A fixed notification id is used, so repeated calls update the same foreground
            // notification.
            startForeground(5198913, notification);
        }
    }

    final void stopKeepServiceAlive() {
        try {
            // stopForeground(true) also removes the notification; exceptions are swallowed so
            // killBluetooth and onBluetoothOff continue.
            stopForeground(true);
        } catch (Exception e) {
            //ignore Exceptions
        }
    }

    /**
     * Looks up a stored key by primary key or uuid; at least one must be non-null or
     * IllegalArgumentException is thrown. The lookup runs on the caller's thread.
     */
    public OtaKey getOtaKey(Long primaryKey, String uuid) {
        if (!getSecurityManager().isAuthenticated()) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (primaryKey == null && uuid == null) {
            throw new IllegalArgumentException("otaId or extId should be present");
        }
        Key key = keyService.getKey(primaryKey, uuid);
        return OtaDataMapper.toOtaKey(key);
    }

    /**
     * Tags each log entry with where it came from; the value is passed through to SendLogTask.
     */
    enum LogSource {
        CSM, EXTERNAL, INTERNAL
    }

    /**
     * Queues the entry on the database thread, so entries are written in call order after any
     * earlier database task.
     */
    final synchronized void log(String actionId, String sdkEvent, LogSource source, String action, String result, boolean email) {
        databaseExecutor.execute(new SendLogTask(this, sdkEvent, source, result, actionId, action, email));
    }

    /**
     * Queued in onCreate, so this runs before any other task this instance puts on the executor.
     */
    private void resetLogState() {
        databaseExecutor.execute(new ResetPendingLogsTask(this));
    }


    @Override
    public void onBluetoothOff() {
        // Any exception, such as getBleManager throwing because no used key exists, is ignored;
        // unlike killBluetooth, the manager and the used key are kept.
        try {
            getBleManager().disconnect();
            stopKeepServiceAlive();
        } catch (Exception e) {
            //ignored
        }
    }

    @Override
    public void onNfcAction(EventValue eventValue, VehicleSynthesis rtcSynth) {
        // Listeners are notified before the synthesis is saved; eventValue must be non-null, since
        // its event byte is read first.
        OtaEvent otaEvent = CsmConverter.toOtaEvent(eventValue.getEventByte());
        OtaVehicleData otaVehicleData = OtaDataMapper.toOtaVehicleData(rtcSynth);
        for (NfcEventCallback callback : mNfcEventCallback.values()) {
            if (callback != null) {
                callback.onNfcEvent(otaEvent, otaVehicleData);
            }
        }
        saveSynthesis(rtcSynth);
    }


    /**
     * Inner handler for one vehicle event: it reads a synthesis, tags it with the event's
     * operation, state, doors state and action id, saves it, and then informs BLE listeners.
     */
    class EventValueHandler implements com.callebex.sdk.ble.callback.SynthesisListener {
        final EventValue eventValue;
        final KeycoreService service = KeycoreService.this;

        private EventValueHandler(EventValue eventValue) {
            this.eventValue = eventValue;
        }

        @Override
        public void onSynthesis(VehicleSynthesis rtcVehicleSynthesis) {
            OtaLogger.log(Log.DEBUG, TAG, "Vehicle synthesis read, saving...");
            OtaOperation otaOperation = CsmConverter.toOtaOperation(eventValue.getEventByte());
            OtaState state = CsmConverter.toOtaState(eventValue.getEventByte());

            // Only a synthesis with raw data is enriched and saved; listeners are told about the
            // operation and state either way.
            if (rtcVehicleSynthesis != null && rtcVehicleSynthesis.getRawSynthesis() != null) {
                DoorsState doorsState = CsmConverter.toDoorsState(CsmConverter.toSynthesis(rtcVehicleSynthesis), eventValue.getEventByte());
                rtcVehicleSynthesis.setOperationCode(otaOperation);
                rtcVehicleSynthesis.setOperationState(state);
                rtcVehicleSynthesis.setDoorsState(doorsState);
                rtcVehicleSynthesis.setActionId(eventValue.getActionId());
                // Example: operation ENGINE_START with state OK marks the engine as running;
                // ENGINE_START with any other state, or any other operation, marks it as stopped.
                rtcVehicleSynthesis.getSynthesis().setEngineRunning(otaOperation == OtaOperation.ENGINE_START && state == OtaState.OK);
                saveSynthesis(rtcVehicleSynthesis);
            }
            String synthesisRaw = rtcVehicleSynthesis != null && rtcVehicleSynthesis.getRawSynthesis() != null ? rtcVehicleSynthesis.getRawSynthesis() : "Error";
            log("listenBleEvent", "Registered listeners:" + mBleEventCallback.size(), LogSource.CSM, "onActionPerformed", "Op:" + otaOperation + ",St:" + state + ",Synth:" + synthesisRaw, false);
            dispatchBleActionPerformed(otaOperation, state);
        }

        @Override
        public void onError(BleError error) {
            // When the manager is busy, WaitBleIdleTask runs on a new thread and this returns
            // without dispatching; any other error still reports the event's operation and state.
            if (error == BleError.OPERATION_IN_PROGRESS) {
                new Thread(new WaitBleIdleTask(this)).start();
                return;
            }
            OtaLogger.log(Log.DEBUG, TAG, "Cannot read synthesis because: " + error.toString());
            OtaOperation otaOperation = CsmConverter.toOtaOperation(eventValue.getEventByte());
            OtaState state = CsmConverter.toOtaState(eventValue.getEventByte());
            log("listenBleEvent", "Registered listeners:" + mBleEventCallback.size(), LogSource.CSM, "onActionPerformed", "Op:" + otaOperation + ",St:" + state + ",Error:" + error, false);
            dispatchBleActionPerformed(otaOperation, state);
        }
    }

    public boolean configureNetworkTimeouts(int connectTimeout, int requestTimeout) {

        // The stored values are compared first, with defaults of 20 for read and 10 for connect,
        // so calling (10, 20) on fresh preferences returns false without checking ranges.
        if (getSecurityManager().getReadTimeout(20) == requestTimeout && getSecurityManager().getConnectTimeout(10) == connectTimeout) {
            OtaLogger.log(Log.WARN, TAG, "Same value referenced for timeouts, no need to initialize again!");
            return false;
        }

        // Both values must be between 8 and 60 inclusive. Example: (5, 30) fails the connect
        // check, and (15, 30) is saved and pushed to the API client, returning true.
        if (!(connectTimeout <= 60 && connectTimeout >= 8)) {
            OtaLogger.log(Log.WARN, TAG, "Connect timeout not in min max value (8<<Value<<60");
            return false;
        }
        if (!(requestTimeout <= 60 && requestTimeout >= 8)) {
            OtaLogger.log(Log.WARN, TAG, "Read timeout not in min max value (8<<Value<<60");
            return false;
        }
        getSecurityManager().setReadTimeout(requestTimeout);
        getSecurityManager().setConnectTimeout(connectTimeout);
        mApi.updateTimeouts(connectTimeout, requestTimeout);
        return true;
    }

    /**
     * Hook passed to configureCsmTime so that an action can be run again after the vehicle clock
     * has been configured.
     */
    public static abstract class RetryableAction {

        public abstract void retry();
    }
}
