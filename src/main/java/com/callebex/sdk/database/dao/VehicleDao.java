/*
 * Persists Vehicle rows through ActiveAndroid with the generic Dao operations only. findById
 * filters on the _id primary key and returns null when no row matches.
 */
package com.callebex.sdk.database.dao;

import com.activeandroid.query.Select;
import com.callebex.sdk.database.Vehicle;

import java.util.List;

public class VehicleDao implements Dao<Vehicle> {

    @Override
    public Long insert(Vehicle vehicle) {
        return vehicle.save();
    }

    @Override
    public void delete(Vehicle vehicle) {
        vehicle.delete();
    }

    @Override
    public void update(Vehicle vehicle) {
        // Shares save() with insert; the model's id decides whether a row is added or updated.
        vehicle.save();
    }

    @Override
    public Vehicle findById(long id) {
        return new Select().from(Vehicle.class).where("_id = ?", id).executeSingle();
    }

    @Override
    public List<Vehicle> findAll() {
        return new Select().from(Vehicle.class).execute();
    }

}
