/*
 * Reads and maintains one snapshot of the latest vehicle data, reached through a stored key's
 * vehicle. Reading looks the key up by OTA id and returns the vehicle's snapshot, or null after
 * logging why none is available. Updating merges one VehicleSynthesis reading into the snapshot
 * and creates the snapshot first if the vehicle has none. Some fields are only replaced when a
 * condition holds, and the rest are overwritten on every call. The snapshot is then persisted and
 * the vehicle is linked to it and saved.
 */
package com.callebex.sdk.database.service;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.dao.KeyDao;
import com.callebex.sdk.database.dao.LastVehicleSynthesisDao;
import com.callebex.sdk.service.object.response.OtaKey;

public class LastVehicleSynthesisService {

    private static final String TAG = "LastVehicleSynthesisService";

    private final KeyDao keyDao = new KeyDao();
    private final LastVehicleSynthesisDao lastVehicleSynthesisDao = new LastVehicleSynthesisDao();

    /**
     * Get last vehicle data of given key
     *
     * @param key : OTA Key
     * @return Last vehicle data
     */
    public LastVehicleSynthesis getLastVehicleSynthesis(OtaKey key) {

        // A missing OTA id throws, while a missing key or missing data only logs and returns null.
        if(key.getOtaId() == null) {
            throw new IllegalArgumentException("otaId is null in given object, abort command");
        }

        Key databaseKey = keyDao.findByOtaId(key.getOtaId());

        if (databaseKey == null) {
            OtaLogger.log(Log.ERROR, TAG, "No key found with given parameter, abort command");
            return null;
        }

        // A key without a vehicle and a vehicle without a snapshot both give null with a warning.
        if (databaseKey.getVehicle() == null || databaseKey.getVehicle().getLastVehicleSynthesis() == null) {
            OtaLogger.log(Log.WARN, TAG, "Last vehicle data not available");
            return null;
        }

        return databaseKey.getVehicle().getLastVehicleSynthesis();
    }

    /**
     * Update the last vehicle data of a key
     *
     * @param key              : OTA Key
     * @param vehicleSynthesis : Vehicle data
     */
    public void updateLastVehicleSynthesis(Key key, VehicleSynthesis vehicleSynthesis) {

        // Without a vehicle there is nothing to attach a snapshot to, so nothing is created or
        // saved. The reading and its synthesis are used without null checks, so both must be
        // present.
        if (key.getVehicle() == null) {
            OtaLogger.log(Log.ERROR, TAG, "No vehicle found in key object, abort command");
            return;
        }

        LastVehicleSynthesis lastVehicleSynthesis = key.getVehicle().getLastVehicleSynthesis();

        if (lastVehicleSynthesis == null) {
            lastVehicleSynthesis = new LastVehicleSynthesis();
        }

        // Mileage only moves forward: with 12000 stored, a reading of 11950 keeps 12000 and its
        // date, while 12050 replaces both. A null stored mileage accepts any reading.
        if (lastVehicleSynthesis.getMileage() == null || vehicleSynthesis.getSynthesis().getMileageCurrent() > lastVehicleSynthesis.getMileage()) {
            lastVehicleSynthesis.setMileage(vehicleSynthesis.getSynthesis().getMileageCurrent());
            lastVehicleSynthesis.setLastMileageCaptureDate(vehicleSynthesis.getSynthesis().getDate().toDate());
        }

        // An energy value of -1 never replaces the stored level. With 40 stored, a reading of 35
        // updates the level and its date, and a reading of -1 keeps 40.
        if ((lastVehicleSynthesis.getEnergyLevel() == null || vehicleSynthesis.getSynthesis().getEnergyCurrent() != lastVehicleSynthesis.getEnergyLevel()) && vehicleSynthesis.getSynthesis().getEnergyCurrent() != -1) {
            lastVehicleSynthesis.setEnergyLevel(vehicleSynthesis.getSynthesis().getEnergyCurrent());
            lastVehicleSynthesis.setLastEnergyCaptureDate(vehicleSynthesis.getSynthesis().getDate().toDate());
        }

        lastVehicleSynthesis.setOdometerUnit(vehicleSynthesis.getSynthesis().getOdometerUnit());
        lastVehicleSynthesis.setEnergyType(vehicleSynthesis.getSynthesis().getEnergyType());
        lastVehicleSynthesis.setFuelUnit(vehicleSynthesis.getSynthesis().getFuelUnit());

        // A null doors state keeps the previous one.
        if (vehicleSynthesis.getDoorsState() != null) {
            lastVehicleSynthesis.setDoorsState(vehicleSynthesis.getDoorsState());
        }

        lastVehicleSynthesis.setEngineRunning(vehicleSynthesis.getSynthesis().isEngineRunning());

        // The position changes only when both coordinates are nonzero. A reading with latitude 0
        // keeps the old position and its GPS date.
        if(vehicleSynthesis.getGpsLatitude() != 0f && vehicleSynthesis.getGpsLongitude() != 0f) {
            lastVehicleSynthesis.setGpsLongitude(vehicleSynthesis.getGpsLongitude());
            lastVehicleSynthesis.setGpsLatitude(vehicleSynthesis.getGpsLatitude());
            lastVehicleSynthesis.setLastGpsCaptureDate(vehicleSynthesis.getGpsCaptureDate());
        }

        // This date is set on every call, so it can be newer than the mileage, energy and GPS
        // dates.
        lastVehicleSynthesis.setLastCaptureDate(vehicleSynthesis.getSynthesis().getDate().toDate());
        lastVehicleSynthesis.setBatteryVoltage(vehicleSynthesis.getSynthesis().getBatteryVoltage());
        lastVehicleSynthesis.setActiveDtcNumber(vehicleSynthesis.getSynthesis().getActiveDtcErrorCode());
        lastVehicleSynthesis.setConnectedToCharger(vehicleSynthesis.getSynthesis().isConnectedToLoader());
        lastVehicleSynthesis.setMalfunctionIndicatorLamp(vehicleSynthesis.getSynthesis().isMalfunctionIndicatorLamp());

        // update() inserts a new snapshot; the vehicle then points at it.
        lastVehicleSynthesisDao.update(lastVehicleSynthesis);
        // The snapshot is persisted first, so the vehicle saved here points at the stored record.
        key.getVehicle().setLastVehicleSynthesis(lastVehicleSynthesis);
        key.getVehicle().save();
    }
}
