/*
 * Reads and writes Key rows through ActiveAndroid, adding lookups by OtaId, by ExtId and by the
 * Used flag to the generic operations.
 */
package com.callebex.sdk.database.dao;

import com.activeandroid.query.Select;
import com.callebex.sdk.database.Key;

import java.util.List;

public class KeyDao implements Dao<Key> {
    @Override
    public Long insert(Key key) {
        // save() inserts when the model has no id yet and updates otherwise, returning the row id,
        // so insert and update run the same call.
        return key.save();
    }

    @Override
    public void delete(Key key) {
        key.delete();
    }

    @Override
    public void update(Key key) {
        key.save();
    }

    @Override
    public Key findById(long id) {
        return new Select().from(Key.class).where("_id = ?", id).executeSingle();
    }

    @Override
    public List<Key> findAll() {
        return new Select().from(Key.class).execute();
    }

    public Key findByOtaId(long otaId) {
        return new Select().from(Key.class).where("OtaId = ?", otaId).executeSingle();
    }

    public Key findByExtId(String extId) {
        return new Select().from(Key.class).where("ExtId = ?", extId).executeSingle();
    }

    /**
     * executeSingle returns only the first matching row, or null when none matches, so if several
     * keys are flagged Used just one comes back, in no defined order.
     */
    public Key findUsedKey() {
        return new Select().from(Key.class).where("Used = ?", true).executeSingle();
    }

}
