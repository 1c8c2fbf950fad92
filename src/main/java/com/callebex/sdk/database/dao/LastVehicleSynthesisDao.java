/*
 * Persists LastVehicleSynthesis rows through ActiveAndroid with only the generic insert, update,
 * delete and lookup operations.
 */
package com.callebex.sdk.database.dao;

import com.activeandroid.query.Select;
import com.callebex.sdk.database.LastVehicleSynthesis;

import java.util.List;

public class LastVehicleSynthesisDao implements Dao<LastVehicleSynthesis> {
    @Override
    public Long insert(LastVehicleSynthesis object) {
        // Returns the row id from save(), which update also calls, because ActiveAndroid inserts a
        // model without an id and updates one that has an id.
        return object.save();
    }

    @Override
    public void delete(LastVehicleSynthesis object) {
        object.delete();
    }

    @Override
    public void update(LastVehicleSynthesis object) {
        object.save();
    }

    @Override
    public LastVehicleSynthesis findById(long id) {
        return new Select().from(LastVehicleSynthesis.class).where("_id = ?", id).executeSingle();
    }

    @Override
    public List<LastVehicleSynthesis> findAll() {
        return new Select().from(LastVehicleSynthesis.class).execute();
    }
}
