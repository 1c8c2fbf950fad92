/*
 * Serialises GATT operations across devices so that only one runs at a time. enqueue adds to a
 * FIFO queue, and drive takes the next operation and arms a TimeoutTask for it. drive then either
 * runs the operation on an already discovered gatt or opens a new connection, whose GattCallback
 * runs it after service discovery. The operation stays current until isEnabled reports it finished
 * or a GattCallback completion clears it and calls drive again. Open gatts are cached per address,
 * and connection changes are broadcast to every registered ConnectionListener.
 */
package com.callebex.sdk.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.ble.operation.GattOperation;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class GattManager extends GattHelper {
    private Handler handler = new Handler(Looper.getMainLooper());
    private AsyncTask<Void, Void, Void> timeoutTask;
    /**
     * The last state GattCallback reported. There is one value for the whole manager, not one per
     * device, and it is used to drop duplicate reports.
     */
    int connectionState = BluetoothGatt.STATE_DISCONNECTED;
    private Context context;
    /**
     * Keyed by Bluetooth address. An entry exists from connectGatt until disconnect or the next
     * connect to that address.
     */
    private volatile ConcurrentHashMap<String, BluetoothGatt> connectedGatts;
    HashMap<UUID, CharacteristicChangeListener> characteristicListeners;
    private HashMap<Integer, ConnectionListener> connectionListeners;
    LinkedBlockingQueue<GattOperation> operationQueue;
    /**
     * The operation being executed; null lets drive start the next one. drive, handleGatt,
     * GattCallback and cancelAll all set or clear it.
     */
    GattOperation currentOperation;

    public GattManager(Context context) {
        this.context = context;
        operationQueue = new LinkedBlockingQueue<>();
        connectedGatts = new ConcurrentHashMap<>();
        currentOperation = null;
        characteristicListeners = new HashMap<>();
        connectionListeners = new HashMap<>();
    }

    /**
     * Drops queued work and the current operation but leaves the connection alone. Nothing here
     * calls drive, so the queue stays idle until the next enqueue.
     */
    public synchronized void cancelAll() {
        OtaLogger.log(Log.VERBOSE, "GattManager", "Cancelling all operations !");
        operationQueue.clear();
        currentOperation = null;
    }

    public synchronized void enqueue(GattOperation operation) {
        // Operations without a device or address are dropped, because drive needs the address to
        // find or open a gatt.
        if(operation.getDevice() == null || operation.getDevice().getAddress() == null) {
            OtaLogger.log(Log.ERROR, "GattManager", "Operation is not possible, Bluetooth device is null, abort!");
            return;
        }
        operationQueue.add(operation);
        OtaLogger.log(Log.VERBOSE, "GattManager", "Queueing Gatt operation, size will now become: " + operationQueue.size());
        drive();
    }

    final synchronized void drive() {
        // Only one operation runs at a time. While one is current, drive returns, and the
        // completion callback calls it again later.
        if (currentOperation != null) {
            OtaLogger.log(Log.WARN, "GattManager", "tried to drive, but currentOperation was not null, " + currentOperation);
            return;
        }
        if (operationQueue.size() == 0) {
            currentOperation = null;
            return;
        }
        GattOperation operation = operationQueue.poll();
        setCurrentOperation(operation);

        // Each operation gets its own timeout. Cancelling the previous task stops it from clearing
        // the queue after its own operation has finished.
        if (timeoutTask != null) {
            timeoutTask.cancel(true);
        }
        timeoutTask = new TimeoutTask(this, operation).execute();

        BluetoothDevice bluetoothDevice = operation.getDevice();
        String address = bluetoothDevice.getAddress();
        // A cached gatt is reused only once its services are known. Otherwise a fresh connection
        // is opened and the operation runs from onServicesDiscovered.
        if (this.connectedGatts.containsKey(address) && connectedGatts.get(address).getServices() != null && !connectedGatts.get(address).getServices().isEmpty()) {
            handleGatt(connectedGatts.get(address), operation);
        } else {
            if (Build.VERSION.SDK_INT < 21) {
                handler.post(new ConnectRunnable(this, address, bluetoothDevice, operation));
            } else {
                connect(address, bluetoothDevice, operation);
            }
        }
    }

    final synchronized void connect(String address, BluetoothDevice bluetoothDevice, GattOperation operation) {
        // Any older gatt for the address is closed first, so at most one client per address stays
        // in the map.
        BluetoothGatt previousGatt = connectedGatts.remove(address);
        if (previousGatt != null) {
            previousGatt.close();
        }
        BluetoothGatt bluetoothGatt = bluetoothDevice.connectGatt(this.context, false, new GattCallback(this, bluetoothDevice, operation));
        if (bluetoothGatt == null) {
            // A null gatt abandons all queued work and reports DISCONNECTED.
            cancelAll();
            notifyConnectionState(BluetoothState.DISCONNECTED);
        } else {
            connectedGatts.put(address, bluetoothGatt);
        }
    }

    void handleGatt(BluetoothGatt bluetoothGatt, GattOperation operation) {
        // Stale calls are ignored, such as one from discovery after a timeout cleared or replaced
        // the operation.
        if (operation != currentOperation) {
            return;
        }
        operation.performOperation(bluetoothGatt);
        // An operation still enabled after performOperation waits for its GattCallback completion;
        // otherwise the next one starts at once.
        if (!operation.isEnabled()) {
            setCurrentOperation(null);
            drive();
        }
    }

    public synchronized void setCurrentOperation(GattOperation operation) {
        currentOperation = operation;
    }

    public void registerCharacteristicListener(UUID uuid, CharacteristicChangeListener listener) {
        // There is one listener per UUID, so registering again replaces the earlier one.
        characteristicListeners.put(uuid, listener);
    }

    public void registerConnectionListener(int key, ConnectionListener listener) {
        connectionListeners.put(key, listener);
    }

    public void enqueueAll(OperationBatch batch) {
        for (GattOperation operation : batch.getOperations()) {
            enqueue(operation);
        }
    }

    public synchronized void disconnect(BluetoothDevice bluetoothDevice, boolean skipDisconnect) {
        // Unknown addresses are ignored, which leaves the queue and the state untouched.
        // skipDisconnect is true when the link is already down and the gatt only needs closing.
        if (connectedGatts.containsKey(bluetoothDevice.getAddress())) {
            cancelAll();
            BluetoothGatt bluetoothGatt = connectedGatts.get(bluetoothDevice.getAddress());
            if (bluetoothGatt != null) {
                try {
                    if(!skipDisconnect) {
                        bluetoothGatt.disconnect();
                    }
                    bluetoothGatt.close();
                } catch (Exception e) {
                    OtaLogger.log(Log.ERROR, "GattManager", "Issue occurred when trying to close Bluetooth Gatt");
                }
            }
            connectionState = BluetoothGatt.STATE_DISCONNECTED;
            connectedGatts.remove(bluetoothDevice.getAddress());
        }
    }

    void notifyConnectionState(BluetoothState state) {
        // Every listener gets the same event; states other than CONNECTED and DISCONNECTED are
        // only logged.
        if (connectionListeners != null && connectionListeners.size() > 0) {
            for (ConnectionListener listener : connectionListeners.values()) {
                switch (state) {
                    case CONNECTED:
                        listener.onConnected();
                        break;
                    case DISCONNECTED:
                        listener.onDisconnected();
                        break;
                    default:
                        OtaLogger.log(Log.ERROR, "GattManager", "notifyConnectionStateChanged WTF " + state);
                        break;
                }
            }
        }
    }
}
