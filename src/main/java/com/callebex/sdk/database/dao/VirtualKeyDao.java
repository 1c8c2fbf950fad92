/*
 * Persists VirtualKey rows through ActiveAndroid and adds delete, lookup and count operations on
 * the Key column, which holds the owning Key's row id.
 */
package com.callebex.sdk.database.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.callebex.sdk.database.VirtualKey;

import java.util.List;

public class VirtualKeyDao implements Dao<VirtualKey> {

    @Override
    public Long insert(VirtualKey virtualKey) {
        return virtualKey.save();
    }

    @Override
    public void delete(VirtualKey virtualKey) {
        virtualKey.delete();
    }

    @Override
    public void update(VirtualKey virtualKey) {
        virtualKey.save();
    }

    @Override
    public VirtualKey findById(long id) {
        return new Select().from(VirtualKey.class).where("_id = ?", id).executeSingle();
    }

    @Override
    public List<VirtualKey> findAll() {
        return new Select().from(VirtualKey.class).execute();
    }

    public void deleteByKeyId(long idKey) {
        // Deletes all virtual keys of that key in one statement, without loading them.
        new Delete().from(VirtualKey.class).where("Key = ?", idKey).execute();
    }

    public VirtualKey findByKeyId(long idKey) {
        // When one key has several rows, ascending _id makes this return the lowest-id one, or
        // null when there are none.
        return (VirtualKey) new Select().from(VirtualKey.class).where("Key = ?", idKey)
                .orderBy("_id ASC").executeSingle();
    }

    public int count(long idKey) {
        // Counts by loading every matching row and taking the list size; a null result is treated
        // as zero.
        List<VirtualKey> result = new Select().from(VirtualKey.class).where("Key = ?", idKey).execute();
        if (result == null) {
            return 0;
        } else {
            return result.size();
        }
    }
}
