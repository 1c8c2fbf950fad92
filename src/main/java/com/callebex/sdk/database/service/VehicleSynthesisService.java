package com.callebex.sdk.database.service;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.dao.KeyDao;
import com.callebex.sdk.database.dao.VehicleSynthesisDao;
import com.callebex.sdk.service.object.SyncState;
import com.callebex.sdk.service.object.response.OtaKey;

import java.util.ArrayList;
import java.util.List;

public class VehicleSynthesisService {

    private static final  String TAG = "VehicleSynthesisService";

    private final KeyDao keyDao = new KeyDao();
    private final VehicleSynthesisDao vehicleSynthesisDao = new VehicleSynthesisDao();

    /**
     * Get all vehicle data entries of given key
     *
     * @param key :  OTA Key
     * @return Vehicle data list
     */
    public List<VehicleSynthesis> getVehicleSynthesisList(OtaKey key) {

        if (key.getOtaId() == null) {
            OtaLogger.log(Log.ERROR, TAG, "otaId is null in given object, abort command");
            // Unlike the last-synthesis lookup, a missing OTA id yields an empty list instead of
            // an exception.
            return new ArrayList<>();
        }

        Key databaseKey = keyDao.findByOtaId(key.getOtaId());

        if (databaseKey == null) {
            OtaLogger.log(Log.ERROR, TAG, "No key found with given parameter, abort command");
            return new ArrayList<>();
        }

        if (databaseKey.getVehicle() == null) {
            OtaLogger.log(Log.ERROR, TAG, "Vehicle is null in Key object");
            return new ArrayList<>();
        }

        List<VehicleSynthesis> vehicleSyntheses = vehicleSynthesisDao.findAllByVehicle(databaseKey.getVehicle().getId());

        if (vehicleSyntheses == null || vehicleSyntheses.size() == 0) {
            OtaLogger.log(Log.WARN, TAG, "No vehicle data history found");
            return new ArrayList<>();
        }

        return vehicleSyntheses;
    }

    /**
     * Return all non synchronized vehicle data of the given key
     *
     * @param key : Ota Key
     * @return Non synchronized vehicle data list
     */
    public List<VehicleSynthesis> getNonSynchronizedVehicleSynthesisList(Key key) {

        if (key.getVehicle() == null) {
            OtaLogger.log(Log.ERROR, TAG, "Vehicle is null in Key object");
            // Returns null rather than an empty list, unlike getVehicleSynthesisList.
            return null;
        }

        // Only entries matching both the key and the vehicle in state NEW are returned.
        return vehicleSynthesisDao.findAllByKey(key.getId(), key.getVehicle().getId(), SyncState.NEW);
    }

    /**
     * Get the last vehicle data of the key's vehicle
     *
     * @param key :  Ota Key
     * @return Last vehicle data
     */
    public VehicleSynthesis getLastVehicleSynthesis(Key key) {

        if (key.getVehicle() == null) {
            OtaLogger.log(Log.ERROR, TAG, "Vehicle is null in Key object");
            return null;
        }

        return vehicleSynthesisDao.getLastVehicleSynthesis(key.getVehicle().getId());
    }

    /**
     * Update vehicle data synchronization state
     *
     * @param vehicleSyntheses :    Vehicle data list
     * @param newState :           New state
     */
    public void changeSynthesisSyncState(List<VehicleSynthesis> vehicleSyntheses, SyncState newState) {
        for (VehicleSynthesis vehicleSynthesis : vehicleSyntheses) {
            vehicleSynthesis.setSyncState(newState);
        }

        vehicleSynthesisDao.updateAll(vehicleSyntheses);
    }

    /**
     * Return all pending vehicle data
     *
     * @return Non synchronized vehicle data list, null if no vehicle data found
     */
    public List<VehicleSynthesis> getPendingVehicleSynthesis() {

        List<VehicleSynthesis> pending = vehicleSynthesisDao.findAll();

        if (pending == null || pending.isEmpty()) {
            return null;
        }

        List<VehicleSynthesis> list = new ArrayList<>();

        for (VehicleSynthesis vehicle : pending) {
            if (vehicle.getSyncState() == SyncState.NEW) {
                list.add(vehicle);
            }
        }

        return list;
    }

    /**
     * Add vehicle data into database
     *
     * @param vehicleSynthesis :   vehicle data
     */
    public void addVehicleSynthesis(VehicleSynthesis vehicleSynthesis) {
        vehicleSynthesisDao.insert(vehicleSynthesis);
    }
}
