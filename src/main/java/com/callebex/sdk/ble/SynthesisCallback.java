/*
 * Assembles vehicle data received over BLE from one or two synthesis parts and a GPS position
 * message, then passes a VehicleSynthesis tied to the key to onVehicleSynthesis. The last byte of
 * the first part flags whether a second part follows; the other bytes are hex-encoded into a
 * Synthesis. Three timers guard the sequence: id 0 for the first part, id 1 for the GPS position
 * after it, and id 2 for a second part after the GPS position. Any expiry posts
 * SynthesisTimeoutTask to the main looper, and failures go to onSynthesisError. The expected order
 * is startTimer(), first part, GPS position, then the second part when flagged.
 */
package com.callebex.sdk.ble;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.callebex.sdk.core.convert.CsmConverter;
import com.callebex.sdk.core.convert.HexUtils;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.GpsPosition;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.SyncState;

import java.util.Arrays;

/**
 * Class dedicated to synthesis and GPS position data handling
 */
abstract class SynthesisCallback extends TimerManager {
    /**
     * Main-looper handler used to post timeout reports off the Timer thread.
     */
    private Handler handler;
    private final Key key;

    private Synthesis synthesis;
    private GpsPosition gpsPosition;
    /**
     * Zero when built with the one-argument constructor, which makes startTimer() refuse to run.
     */
    private final int timeoutMs;
    /**
     * Set from the flag byte of the first part; true means a second part is awaited after the GPS
     * position.
     */
    private boolean lastPartReceived = false;

    public SynthesisCallback(Key key) {
        super("Synthesis");
        handler = new Handler(Looper.getMainLooper());
        this.key = key;
        this.timeoutMs = 0;
    }

    public SynthesisCallback(Key key, int defaultTimeOutMs) {
        super("Synthesis");
        handler = new Handler(Looper.getMainLooper());
        this.key = key;
        this.timeoutMs = defaultTimeOutMs;
    }

    public void startTimer() {
        // A zero timeout means the first-part timer (id 0) is never started.
        if (timeoutMs == 0) {
            OtaLogger.log(Log.ERROR, "Synthesis", "Start timer aborted! No initialized key value");
            return;
        }
        this.startTimer(0, timeoutMs);
    }

    /**
     * handles Synthesis part
     *
     * @param part is decrypted and parsed
     */
    public void onSynthesisPart(byte[] part) {
        OtaLogger.log(Log.VERBOSE, "Synthesis", "decode Synthesis: " + HexUtils.toHexString(part));
        // Stops timer 0 for a first part and timer 2 for a later part; this runs before the input
        // check, so a rejected part still clears its timer.
        this.stopTimer(this.synthesis == null ? 0 : 2);
        // Null or empty parts, or a missing key, end the sequence with UNKNOWN.
        if (part == null || part.length == 0 || key == null) {
            onSynthesisError(BleError.UNKNOWN);
            return;
        }

        if (synthesis == null) {
            // First part processing
            synthesis = new Synthesis(HexUtils.toHexString(Arrays.copyOfRange(part, 0, part.length - 1)));
            if (!synthesis.isSynthesisValid()) {
                onSynthesisError(BleError.UNKNOWN);
                return;
            }
            // Flag value 1 means a second part will follow the GPS position; any other value means
            // the GPS position completes the data.
            lastPartReceived = part[part.length - 1] == 1;
            // Starts the GPS wait timer (id 1) with the same timeout as the other timers.
            this.startTimer(1, timeoutMs);
        } else {
            // Last part processing
            synthesis.setRawSynthesis(synthesis.getRawSynthesis() + HexUtils.toHexString(Arrays.copyOfRange(part, 0, part.length - 1)));
            if (!synthesis.isSynthesisValid()) {
                onSynthesisError(BleError.UNKNOWN);
                return;
            }

            // The result is built only once a GPS position is stored; without one, this second
            // part produces no report here.
            if (gpsPosition != null) {
                onVehicleSynthesis(buildVehicleSynthesis(synthesis, gpsPosition));
            }
        }
    }

    /**
     * Handles GPS Position only message
     *
     * @param position is received with the gps position
     */
    public void onGpsPosition(byte[] position) {
        OtaLogger.log(Log.VERBOSE, "Synthesis", "decode GPS position: " + HexUtils.toHexString(position));
        // Stops the GPS timer that was started after the first part.
        this.stopTimer(1);
        if (position == null || position.length == 0) {
            onSynthesisError(BleError.UNKNOWN);
            return;
        }

        gpsPosition = new GpsPosition(position);

        // With no second part flagged, the GPS position completes the data and the result is built
        // from the stored first part; otherwise the second-part timer (id 2) starts.
        if (!lastPartReceived) {
            onVehicleSynthesis(buildVehicleSynthesis(synthesis, gpsPosition));
        } else {
            this.startTimer(2, timeoutMs);
        }
    }

    /**
     * Builds a VehicleSynthesis from the synthesis and gps position values
     */
    private VehicleSynthesis buildVehicleSynthesis(Synthesis synthesis, GpsPosition gpsPosition) {
        // The result is marked as BLE-captured and NEW for sync, gets the key, and gets the key's
        // vehicle when a key exists.
        VehicleSynthesis vehicleSynthesis = CsmConverter.toVehicleSynthesisWithGps(synthesis, gpsPosition);
        vehicleSynthesis.setIsBleCaptured(true);
        vehicleSynthesis.setKey(key);
        vehicleSynthesis.setSyncState(SyncState.NEW);
        if (key != null) {
            vehicleSynthesis.setVehicle(key.getVehicle());
        }
        return vehicleSynthesis;
    }

    public abstract void onVehicleSynthesis(VehicleSynthesis data);

    public abstract void onSynthesisError(BleError error);

    public boolean isLastPartReceived() {
        return lastPartReceived;
    }

    @Override
    public void onTimeOutReached(int id) {
        // The id only selects the log text; every expiry leads to the same TIME_OUT_VEHICLE_DATA
        // error.
        switch (id) {
            case 0:
                OtaLogger.log(Log.ERROR, "Synthesis", "Time out when reading first synthesis part");
                break;
            case 1:
                OtaLogger.log(Log.ERROR, "Synthesis", "Time out when reading gps position");
                break;
            case 2:
                OtaLogger.log(Log.ERROR, "Synthesis", "Time out when reading second synthesis part");
                break;
            default:
                OtaLogger.log(Log.ERROR, "Synthesis", "onTimeOutReached ID#" + id);
        }
        // Timer tasks run on a java.util.Timer thread, so the error is posted to the main looper
        // before onSynthesisError is called.
        handler.post(new SynthesisTimeoutTask(this));
    }
}
