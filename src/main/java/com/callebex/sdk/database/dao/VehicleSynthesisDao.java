/*
 * Persists VehicleSynthesis rows through ActiveAndroid and adds queries by vehicle, by key and
 * sync state, and for a vehicle's newest row. Vehicle and key filters take the referenced row ids,
 * because those columns store ids. Ordering uses _id, so "newest" means the highest row id.
 */
package com.callebex.sdk.database.dao;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.object.SyncState;

import java.util.List;

public class VehicleSynthesisDao implements Dao<VehicleSynthesis> {
    @Override
    public Long insert(VehicleSynthesis object) {
        return object.save();
    }

    @Override
    public void delete(VehicleSynthesis object) {
        object.delete();
    }

    @Override
    public void update(VehicleSynthesis object) {
        object.save();
    }

    @Override
    public VehicleSynthesis findById(long id) {
        return new Select().from(VehicleSynthesis.class).where("_id = ?", id).executeSingle();
    }

    @Override
    public List<VehicleSynthesis> findAll() {
        return new Select().from(VehicleSynthesis.class).execute();
    }

    public List<VehicleSynthesis> findAllByVehicle(long idVehicle) {
        // Sorted by _id descending, so the first element is the vehicle's highest-id synthesis.
        return new Select().from(VehicleSynthesis.class)
                .where("Vehicle = ?", idVehicle)
                .orderBy("_id DESC")
                .execute();
    }

    /**
     * Arguments bind in the query's order: vehicle id, sync state, then key id. This differs from
     * the parameter order, so keep the two lists aligned when editing.
     */
    public List<VehicleSynthesis> findAllByKey(long keyId, long idVehicle, SyncState syncState) {
        return new Select().from(VehicleSynthesis.class)
                .where("Vehicle = ? AND SyncState = ? AND Key = ?",
                        idVehicle, syncState, keyId).execute();
    }

    public VehicleSynthesis getLastVehicleSynthesis(long idVehicle) {
        // Uses the same filter and ordering as findAllByVehicle, but executeSingle keeps only the
        // first row, so the result is the highest-id synthesis or null when the vehicle has none.
        return (VehicleSynthesis) new Select().from(VehicleSynthesis.class)
                .where("Vehicle = ?", idVehicle)
                .orderBy("_id DESC")
                .executeSingle();
    }

    public void updateAll(List<VehicleSynthesis> vehicleSyntheses) {
        // Saves the whole list in one transaction, so the rows commit together or roll back
        // together when a save throws.
        try {
            ActiveAndroid.beginTransaction();
            for (VehicleSynthesis vehicleSynthesis : vehicleSyntheses) {
                update(vehicleSynthesis);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
