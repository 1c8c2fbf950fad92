/*
 * Persists LogAction rows through ActiveAndroid and adds bulk operations keyed on the SyncState
 * column, so callers can fetch, batch-save or purge the entries in one sync state.
 */
package com.callebex.sdk.database.dao;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.service.object.SyncState;

import java.util.List;

public class LogActionDao implements Dao<LogAction> {
    @Override
    public Long insert(LogAction object) {
        return object.save();
    }

    @Override
    public void delete(LogAction object) {
        object.delete();
    }

    @Override
    public void update(LogAction object) {
        object.save();
    }

    @Override
    public LogAction findById(long id) {
        return new Select().from(LogAction.class).where("_id = ?", id).executeSingle();
    }

    @Override
    public List<LogAction> findAll() {
        return new Select().from(LogAction.class).execute();
    }

    public void updateAll(List<LogAction> logActions) {
        // Saves every entry in one transaction. If any save throws, endTransaction runs without
        // the success mark and the whole batch rolls back. An empty list commits nothing.
        ActiveAndroid.beginTransaction();
        try {
            for (LogAction logAction : logActions) {
                update(logAction);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public void deleteByState(SyncState syncState) {
        // Removes every row in the given state with one SQL statement, without loading the models
        // first.
        new Delete().from(LogAction.class).where("SyncState = ?", syncState).execute();
    }

    public List<LogAction> findAllByState(SyncState syncState) {
        return new Select().from(LogAction.class).where("SyncState = ?", syncState).execute();
    }

}
