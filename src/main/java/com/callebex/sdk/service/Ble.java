/*
 * Contract for talking to the vehicle over Bluetooth Low Energy: scan, connect, run door, engine
 * and numbered actions, read vehicle data and RSSI, and disconnect. One-shot results come back
 * through per-call callbacks that all extend BleErrorCallback, while registerBleEvents subscribes
 * long-lived BleListeners under an int request code. isConnectedToVehicle, isOperationInProgress
 * and getBluetoothState let callers check state before issuing a call.
 */
package com.callebex.sdk.service;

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

public interface Ble {
    void scan(BleScanCallback callback);

    /**
     * Same as scan(callback) but with an int scan mode chosen by the caller.
     */
    void scan(int scanMode, BleScanCallback callback);

    void stopScanning();

    void connect(BleConnectionCallback bleConnectionCallback);

    /**
     * Adds a showNotification flag to connect(callback).
     */
    void connect(boolean showNotification, BleConnectionCallback bleConnectionCallback);

    void disconnect(BleDisconnectionCallback bleDisconnectionCallback);

    /**
     * The int request code identifies the registration, and unregisterBleEvent takes the same
     * code; both return a boolean result.
     */
    boolean registerBleEvents(int requestCode, BleListener bleListener);

    boolean unregisterBleEvent(int requestCode);

    void lockDoors(boolean secured, BleLockDoorsCallback bleLockDoorsCallback);

    void unlockDoors(boolean secured, BleUnlockDoorsCallback bleUnlockDoorsCallback);

    /**
     * Adds a justUnlockDoor flag to the two-argument unlockDoors.
     */
    void unlockDoors(boolean secured, boolean justUnlockDoor, BleUnlockDoorsCallback bleUnlockDoorsCallback);

    void enableEngine(boolean secured, BleEnableEngineCallback bleEnableEngineCallback);

    void disableEngine(boolean secured, BleDisableEngineCallback bleDisableEngineCallback);

    /**
     * Each numbered action takes one boolean flag and its own callback type, and OtaOperation
     * names the same six actions.
     */
    void unnamedActionOne(boolean flag, BleUnnamedActionOneCallback callback);

    void unnamedActionTwo(boolean flag, BleUnnamedActionTwoCallback callback);

    void unnamedActionThree(boolean flag, BleUnnamedActionThreeCallback callback);

    void unnamedActionFour(boolean flag, BleUnnamedActionFourCallback callback);

    void unnamedActionFive(boolean flag, BleUnnamedActionFiveCallback callback);

    void unnamedActionSix(boolean flag, BleUnnamedActionSixCallback callback);

    void getVehicleData(BleVehicleDataCallback bleVehicleDataCallback);

    /**
     * Readings keep arriving on the callback until stopReadRssi is called.
     */
    void readRssi(BleReadRssiCallback callback);

    void stopReadRssi();

    boolean isConnectedToVehicle();

    boolean isOperationInProgress();

    BluetoothState getBluetoothState();
}
