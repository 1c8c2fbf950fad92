package com.callebex.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.callebex.sdk.ble.callback.CompletionListener;
import com.callebex.sdk.ble.callback.ConnectListener;
import com.callebex.sdk.ble.callback.ConnectionListener;
import com.callebex.sdk.ble.callback.DisconnectListener;
import com.callebex.sdk.ble.callback.ErrorListener;
import com.callebex.sdk.ble.callback.LocationListener;
import com.callebex.sdk.ble.callback.OperationCallback;
import com.callebex.sdk.ble.callback.RssiListener;
import com.callebex.sdk.ble.callback.RtcTimeListener;
import com.callebex.sdk.ble.callback.StateListener;
import com.callebex.sdk.ble.callback.SynthesisListener;
import com.callebex.sdk.ble.error.BleException;
import com.callebex.sdk.ble.gatt.CharacteristicChangeListener;
import com.callebex.sdk.ble.gatt.GattManager;
import com.callebex.sdk.ble.gatt.OperationBatch;
import com.callebex.sdk.ble.operation.CharacteristicRequest;
import com.callebex.sdk.ble.operation.NotifyOperation;
import com.callebex.sdk.ble.operation.WriteOperation;
import com.callebex.sdk.ble.uuid.GattUuids;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.service.KeycoreService;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * BLE central manager
 */
public final class BleManager implements BleScanner.ScanListener, CharacteristicChangeListener, com.callebex.sdk.ble.gatt.ConnectionListener {

    /** The Constant TAG log identifier */
    private final static String TAG = "BleManager";

    /** Refresh interval in ms, used as rssi poll interval */
    private static final long REFRESH_INTERVAL = 500;

    /** RSSI polling callback */
    private RssiListener rssiPollingCallback;

    /** Completion handler */
    private volatile CompletionListener setTimeCompletionHandler;

    /** Connection callback */
    private volatile StateListener connectionCallback;

    /** Gatt close listener */
    volatile DisconnectListener gattListener;

    /** Last triggered action */
    volatile BleActionCallback pendingOperation;

    /** last action parameters */
    volatile SynthesisCallback keyOperation;

    /** Connection operation result listener */
    volatile ConnectionListener deviceListener;

    /** connection scanListener helper */
    private volatile ConnectListener scanListener;

    /** Challenge operation result listener */
    private volatile RtcTimeListener challengeListener;

    /** Current Bluetooth connection status */
    volatile BluetoothState bluetoothState = BluetoothState.DISCONNECTED;

    /** Current operation status */
    volatile boolean operationPending = false;

    /** Last asked secured status */
    boolean secured = false;

    /** Unique executor */
    private Executor executor = Executors.newSingleThreadExecutor();

    /** Last dongle signal strength */
    int rssi = 0;

    /** Last asked dongle software version */
    private float softwareVersion = 0;

    /** Is connection polling loop idle */
    volatile boolean idle = true;

    /** Identifier in scan results */
    int deviceId = -1;

    /** The GATT manager. */
    GattManager gattManager;

    /** Bluetooth LE connected device */
    BluetoothDevice bluetoothDevice;

    /** Key currently used within connection */
    Key currentKey;

    /** Name of the device */
    private String deviceName;

    /** Ble Scanner */
    private BleScanner scanner;

    /** Polling timer */
    ScheduledExecutorService scheduler;

    /* Handler used to post on main thread */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public class CharacteristicValue {

        /** The characteristic uuid */
        private UUID uuid;

        /** The characteristic value */
        private byte[] value;

        /**
         * Instantiates a Characteristic value object.
         *
         * @param uuid
         *          the characteristic uuid.
         * @param value
         *          the characteristic value
         */
        public CharacteristicValue(final UUID uuid, final byte[] value) {
            super();
            this.value = value;
            this.uuid = uuid;
        }

        /**
         * Gets the characteristic value.
         *
         * @return the characteristic value
         */
        public byte[] getValue() {
            return this.value;
        }

        /**
         * Gets the characteristic uuid.
         *
         * @return the characteristic uuid
         */
        public UUID getUuid() {
            return this.uuid;
        }

    }

    /**
     * Instantiates a new Manager.
     */
    public BleManager(Context context, String deviceName) {
        // Non-short-circuit "|" still works here, because instanceof is false for null and the
        // constructor throws for both cases.
        if(context == null | !(context instanceof KeycoreService)) throw new IllegalArgumentException("Trying to access internal method from OTA keys SDK, please use CalleBexService class as central point");
        this.gattManager = new GattManager(context);
        this.deviceName = deviceName;
        this.gattManager.registerCharacteristicListener(GattUuids.dataUuid, this);
        this.gattManager.registerCharacteristicListener(GattUuids.commandUuid, this);
        this.gattManager.registerConnectionListener(1, this);
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // API 21 (Lollipop) added the new LE scanner API; older versions use the KitKat scanner.
        if(Build.VERSION.SDK_INT >= 21) {
            this.scanner = new LollipopBleScanner(context, this);
        } else {
            this.scanner = new KitKatBleScanner(context, this);
        }
    }

    /**
     * Creates the task handling a characteristic change.
     */
    private AsyncTask<CharacteristicValue, Void, CharacteristicValue> createChangedTask(){
        return new CharacteristicChangedTask(this);
    }

    /**
     * Stops the scan of BLE devices nearby.
     */
    public void stopScanning() {

        try {
            ensureBluetoothEnabled();
            if(!scanner.stopScan()) {
                throw new BleException(BleError.OPERATION_IN_PROGRESS, "Scanning is already stopped");
            }
        } catch (BleException be) {
            // When Bluetooth is off, the scan is stopped anyway so the scanner state is reset, and
            // then the error is logged.
            if(be.getError() == BleError.BLUETOOTH_OFF) {
                scanner.stopScan();
            }
            OtaLogger.log(Log.ERROR, TAG, "stopScanning : " + be.getError() + ", with message: " + be.getMessage());
        }

    }

    /**
     * Disconnects from the current device.
     *
     */
    public synchronized void disconnect() {
        operationPending = false;
        scanner.stopScan();
        // A gentle disconnect is requested only while connected or connecting; in other states the
        // second argument asks for a forced close.
        boolean disconnect = (bluetoothState == BluetoothState.CONNECTED || bluetoothState == BluetoothState.CONNECTING);

        if (bluetoothDevice != null) {
            this.gattManager.disconnect(bluetoothDevice, !disconnect);
            bluetoothDevice = null;
        }

        setBluetoothState(BluetoothState.DISCONNECTED);
    }

    /**
     * Launches a scan for limited time
     *
     */
    public void startScan(final int timeout, final ConnectListener listener) {
        scanForDevices(timeout, false, listener);
    }

    void scanForDevices(final int timeout, boolean discover, final ConnectListener listener) {

        try {
            ensureBluetoothEnabled();
            // The listener is stored before the state checks, so a failed request still replaces
            // the previous scan listener.
            scanListener = listener;
            assertNotInState(BluetoothState.CONNECTED, BleError.ALREADY_CONNECTED);
            assertNotInState(BluetoothState.CONNECTING, BleError.OPERATION_IN_PROGRESS);
            assertNotInState(BluetoothState.SCANNING, BleError.OPERATION_IN_PROGRESS);
            assertNotInState(BluetoothState.DISCONNECTING, BleError.OPERATION_IN_PROGRESS);

            if(scanner.startScan(deviceName, discover, timeout)) {
                setBluetoothState(BluetoothState.SCANNING);
            }

        } catch (BleException be) {
            notifyError("scan", listener, be);
        }
    }

    /**
     * Connects to the device asynchronously.
     *
     * @param listener The handler of the connection callback
     *
     */
    public void connect(ConnectionListener listener) {
        // All connect, disconnect, action and data tasks share one single-thread executor, so they
        // run strictly in submission order.
        executor.execute(new ConnectTask(this, listener));
    }

    /**
     * <p>The task body of device connection</p>
     * Scheduled by {@link #connect(ConnectionListener)}
     *
     * @param listener the handler of the connection callback
     */
    final void connectDevice(final ConnectionListener listener) {
        setBluetoothState(BluetoothState.CONNECTING);

        deviceListener = listener;

        // Build Ota service notification operations
        OperationBatch startOperation = new OperationBatch();
        // Notifications for command and data are enabled in this order through the batch; that
        // gives onChanged its characteristic updates.
        startOperation.addOperation(new NotifyOperation(bluetoothDevice, GattUuids.serviceUuid, GattUuids.commandUuid, GattUuids.clientCharacteristicConfig));
        startOperation.addOperation(new NotifyOperation(bluetoothDevice, GattUuids.serviceUuid, GattUuids.dataUuid, GattUuids.clientCharacteristicConfig));

        // Connects to the device
        gattManager.enqueueAll(startOperation);
    }

    /**
     * Registers to a {@link StateListener} to be notified of changes
     * when connection state changes
     *
     * @param listener
     *          the {@link StateListener} callback to invoke
     */
    public void setConnectionCallback(final StateListener listener) {
            this.connectionCallback = listener;
    }

    /**
     * Runs the disconnection task with a {@link DisconnectListener} callback
     *
     * @param listener the {@link DisconnectListener} callback to invoke
     */
    public void setGattListener(final DisconnectListener listener) {
        executor.execute(new DisconnectTask(this, listener));
    }

    /**
     * Triggers a vehicle action to be sent to the dongle.
     *
     * @param expectsResult whether the action expects result and need to notify synthesis callback
     * @param action        vehicle action to be sent
     * @param key           associated key
     * @param token         token to be send in challenge
     * @param callback      operation callback
     */
    public synchronized void sendVehicleAction(final boolean expectsResult,
                                               final VehicleAction action,
                                               final Key key,
                                               final VirtualKey token,
                                               final OperationCallback callback) {
        if(token == null) {
            // Thrown on the caller's thread before queuing, unlike state errors, which reach the
            // callback.
            throw new IllegalStateException("No enable key found");
        }
        executor.execute(new VehicleActionTask(this, key, action, token, expectsResult, callback));
    }

    /**
     * Signals to upper layer to lock or unlock internal mutex
     * @param pending whether operation has finished or not
     */
    void setOperationPending(boolean pending) {
        OtaLogger.log(Log.DEBUG, TAG, pending ? "Current operation is waiting for other events" : "No event are waiting anymore, end of op.");
        operationPending = pending;
        // Clearing pendingOperation makes getOperationHandler fall back to a drop callback for
        // late responses.
        if(!operationPending) {
            // reset callbacks
            pendingOperation = null;
        }
    }

    /**
     * Runs the vehicle data task for the given key
     *
     * @param key        associated key
     * @param listener   view update listener
     */
    public void processKey(final Key key, final SynthesisListener listener) {
        executor.execute(new GetVehicleDataTask(this, key, listener));
    }

    /**
     * Sends the secured RTC time to the dongle
     * @param securedTime the secured time
     * @param listener completion callback
     */
    public void setSecuredRtcTime(String securedTime, CompletionListener listener) {
        try {
            assertInState(BluetoothState.CONNECTED, BleError.NOT_CONNECTED);

            RtcTime timeCommand = new RtcTime();
            timeCommand.setAction(RtcTime.Action.SET_CHALLENGE);
            timeCommand.setSecureTime(securedTime);

            // request creation and enqueuing
            gattManager.enqueue(new WriteOperation(bluetoothDevice, GattUuids.serviceUuid, GattUuids.commandUuid,
                    timeCommand.getSecureTimeResponse(),
                    new CharacteristicDoneCallback(this, listener)));
        } catch (BleException be) {
            notifyError("setSecuredRtcTime", listener, be);
        }
    }

    /**
     * Asks the dongle for an RTC time challenge
     * @param executeWhenConnected value kept as secured flag
     * @param listener challenge result callback
     */
    public void askRandomRtcTime(final boolean executeWhenConnected, RtcTimeListener listener) {
        try {
            assertInState(BluetoothState.CONNECTED, BleError.NOT_CONNECTED);

            this.secured = executeWhenConnected;
            challengeListener = listener;

            // request creation and enqueuing
            gattManager.enqueue(new WriteOperation(bluetoothDevice, GattUuids.serviceUuid, GattUuids.commandUuid,
                    new byte[] {(byte)RtcTime.Action.ASK_CHALLENGE.getValue()},
                    new TimeSetDoneCallback(this)));
        } catch (BleException be) {
            notifyError("askRandomRtcTime", listener, be);
        }
    }

    /**
     * Asks for the dongle major and minor ota keys versions
     * @param listener views update callback
     */
    public void readSoftwareVersions(final LocationListener listener) {
        try {
            assertInState(BluetoothState.CONNECTED, BleError.NOT_CONNECTED);

            // request creation and enqueuing
            gattManager.enqueue(new CharacteristicRequest(bluetoothDevice, GattUuids.serviceUuid, GattUuids.versionUuid,
                    new PairValueCallback(this, listener)));
        } catch (BleException be) {
            notifyError("readSoftwareVersions", listener, be);
        }
    }

    /**
     * Asks for the dongle signal (RSSI) at a given poll interval
     * @param listener
     *          views update callback
     */
    public void startRssiPolling(final RssiListener listener) {

        // don't start loop if state is wrong
        if(bluetoothState != BluetoothState.CONNECTED) {
            // shutdownNow also stops any loop left over from an earlier connection.
            scheduler.shutdownNow();
            if(listener != null) listener.onError(BleError.NOT_CONNECTED);
            return;
        }

        // fail if sekor is too old
        if(softwareVersion < 8.2f) {
            if(listener != null) listener.onError(BleError.UNAVAILABLE_FEATURE);
            return;
        }

        // don't start loop if already running
        if(rssiPollingCallback != null) {
            if(listener != null) listener.onError(BleError.OPERATION_IN_PROGRESS);
            return;
        }

        rssiPollingCallback = listener;

        // request creation and enqueuing
        if(scheduler.isShutdown()) scheduler = Executors.newSingleThreadScheduledExecutor();
        // Polls every 500 ms with no initial delay, which is about two requests per second.
        scheduler.scheduleAtFixedRate(new SynthesisRequestTask(this),
                0,
                REFRESH_INTERVAL,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Stops polling loop
     */
    public void stopRssiPolling() {
        scheduler.shutdown();
        idle = true;
        rssiPollingCallback = null;
    }

    /**
     * Gets current Bluetooth state
     *
     * @return the current {@link BluetoothState}
     */
    public BluetoothState getBluetoothState() {
        return bluetoothState;
    }

    /**
     * Changes current state and notifies connection callback
     * @param state the new state
     */
    void setBluetoothState(BluetoothState state) {
        // Unchanged states return early, so listeners are never told of a move from a state to
        // itself.
        if(bluetoothState == state) {
            OtaLogger.log(Log.DEBUG, TAG, "setBluetoothState remains unchanged to " + bluetoothState);
            return;
        }

        OtaLogger.log(Log.VERBOSE, TAG, "setBluetoothState " + bluetoothState + " \u21e2 " + state);

        // copy previous state
        BluetoothState previous = BluetoothState.valueOf(bluetoothState.name());

        bluetoothState = state;
        // State changes reach the listener on the main thread, after bluetoothState has already
        // been updated.
        mainHandler.post(new BluetoothStateChangeTask(this, state, previous));
    }

    /**
     * Synchronized with disconnect, so the check and the set of operationPending happen as one
     * step. Only one operation runs at a time.
     */
    public synchronized void beginOperation() throws BleException {
        if (this.operationPending) {
            throw new BleException(BleError.OPERATION_IN_PROGRESS, "An operation is in progress");
        }

        assertInState(BluetoothState.CONNECTED, BleError.NOT_CONNECTED);
        this.operationPending = true;

        OtaLogger.log(Log.DEBUG, TAG, "Blocking next action until current is over!");
    }

    public boolean isOperationPending() {
        return operationPending;
    }

    /**
     * Whether a vehicle action or a vehicle data read is still running
     */
    public boolean isBusy() {
        return keyOperation != null || operationPending;
    }

    /**
     * Ensures bluetooth is enabled
     */
    final void ensureBluetoothEnabled() throws BleException {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            throw new BleException(BleError.BLE_NOT_AVAILABLE, "Bluetooth adapter is null or not available");
        }

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // When the adapter is off, the state is forced to DISCONNECTED before the error is
            // thrown.
            setBluetoothState(BluetoothState.DISCONNECTED);

            throw new BleException(BleError.BLUETOOTH_OFF, "Bluetooth is switched off");
        }
    }

    /**
     * Sets the device.
     *
     * @param device
     *          the new bluetooth device
     */
    private void setBluetoothDevice(final BluetoothDevice device) {
        OtaLogger.log(Log.DEBUG, TAG, "setBluetoothDevice: "
                + (device == null ? "null" : device.getAddress()));
        bluetoothDevice = device;
    }

    /**
     * Raise an error for listener
     *
     * @param label name of the step producing the error
     * @param listener concerned listener
     * @param be process error detail
     */
    void notifyError(String label, final ErrorListener listener, final BleException be) {
        OtaLogger.log(Log.DEBUG, TAG, label + " :: Raise error to lower level " + be.getError() + ", with message: " + be.getMessage());
        mainHandler.post(new ListenerNotifyTask(this, listener, be));
    }

    /**
     * Notifies a change.
     */
    @Override
    public void onChanged(final String address, BluetoothGattCharacteristic characteristic) {
        // The uuid and value are copied into CharacteristicValue now, because the characteristic
        // object may change before the task runs.
        createChangedTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                new CharacteristicValue(characteristic.getUuid(), characteristic.getValue()));
    }

    /**
     * Notifies a successful connection.
     * If connection is unordered, tries to disconnect the device
     */
    @Override
    public void onConnected() {

        // Check if connection is unordered and drop if necessary
        if (bluetoothState == BluetoothState.DISCONNECTING) {
            setBluetoothState(BluetoothState.CONNECTED);
            setGattListener(null);
            return;
        }

        setBluetoothState(BluetoothState.CONNECTED);
        mainHandler.post(new ConnectedNotifyTask(this));
    }

    /**
     * Notifies a device disconnection
     */
    @Override
    public void onDisconnected() {

        // Polling and queued GATT operations are stopped before the device is cleared, so no
        // request targets a null device.
        stopRssiPolling();
        gattManager.cancelAll();

        setBluetoothDevice(null);
        // A drop while connecting is reported as a connection error, in addition to the general
        // service stop.
        if (bluetoothState == BluetoothState.CONNECTING) {
            setBluetoothState(BluetoothState.DISCONNECTED);
            mainHandler.post(new ConnectionErrorNotifyTask(this));
        }

        mainHandler.post(new ServiceStopTask(this));
        setBluetoothState(BluetoothState.DISCONNECTED);

        // Notify pending operation, if any -> clean object state !
        if (operationPending) {
            operationPending = false;
            // Falls back to a drop callback if pendingOperation is null, so onError is never
            // called on null.
            BleActionCallback callback = getOperationHandler();
            callback.onError(BleError.OPERATION_ABORTED);
        }

    }

    void assertNotInState(BluetoothState state, BleError errorIfBad) throws BleException {
        if (bluetoothState == state) {
            throw new BleException(errorIfBad, "Bluetooth state was expected not to be " + bluetoothState);
        }
    }

    /**
     * Checks for correct state and throw appropriate exception
     *
     * @throws BleException throws an exception in case of bad state detection
     */
    final void assertInState(BluetoothState state, BleError errorIfBad) throws BleException {
        if (bluetoothState != state) {
            throw new BleException(errorIfBad, "Bluetooth state was expected " + state + " but was " + bluetoothState);
        }
    }


    final ConnectionListener getConnectListener() {
        if(deviceListener != null) return deviceListener;
        return new DroppedConnectionListener(this);
    }

    final StateListener getConnectionCallback() {
        if(connectionCallback != null) return connectionCallback;
        return new DroppedActionListener(this);
    }

    /**
     * Gets current operation callback instance
     * @return
     *          operation callback in progress
     */
    final BleActionCallback getOperationHandler() {
        if(pendingOperation != null) return pendingOperation;
        return new DroppedActionCallback(this);
    }

    /**
     * Gets current key operation callback instance
     * @return
     *          key operation callback in progress
     */
    final SynthesisCallback getKeyOperation() {
        if(keyOperation != null) return keyOperation;
        return new DroppedVehicleDataCallback(this, currentKey);
    }

    /**
     * Gets current Secured Time instance
     * @return current challenge result handler
     */
    final RtcTimeListener getChallengeListener() {
        if(challengeListener != null) return challengeListener;
        return new DroppedRtcTimeListener(this);
    }

    /**
     * Gets current poll rssi callback
     * @return
     *          poll rssi callback (even if dummy)
     */
    final RssiListener getRssiPollingCallback() {
        if(rssiPollingCallback != null) return rssiPollingCallback;
        return new RssiDropLogger(this);
    }

    /**
     * Gets current disconnection listener
     * @return current disconnection listener (even if dummy)
     */
    final DisconnectListener getGattListener() {
        if(gattListener != null) return gattListener;
        return new DisconnectDropLogger(this);
    }




    @Override
    public void onDeviceFound(BluetoothDevice dev, int devId, int rssiLevel, float version) {
        // A found device leaves the SCANNING state, which lets connect and the other state checks
        // proceed.
        setBluetoothState(BluetoothState.DISCONNECTED);
        this.softwareVersion = version;
        this.rssi = rssiLevel;
        this.deviceId = devId;

        OtaLogger.log(Log.INFO, TAG, "onDeviceFound: " + (scanListener == null ? "No scan listener" : "Scan listener ok"));
        if(scanListener != null) {
            // The device is kept only when someone is listening; otherwise bluetoothDevice is left
            // unchanged.
            this.bluetoothDevice = dev;
            scanListener.onConnected();
        }
    }

    @Override
    public void onLimitedScanEnded() {
        OtaLogger.log(Log.INFO, TAG, "onDeviceNotFound: " + (scanListener == null ? "No scan listener" : "Scan listener ok"));
        setBluetoothState(BluetoothState.DISCONNECTED);
        if(scanListener != null) {
            scanListener.onError(BleError.DEVICE_NOT_FOUND);
        }
    }

    @Override
    public void onUnlimitedScanEnded() {
        // if the state is still SCANNING, turn it DISCONNECTED
        OtaLogger.log(Log.DEBUG, TAG, "onScanStopped");
        // An ended unlimited scan does not overwrite a state that already moved past SCANNING.
        if(bluetoothState == BluetoothState.SCANNING) {
            setBluetoothState(BluetoothState.DISCONNECTED);
        }
    }
}
