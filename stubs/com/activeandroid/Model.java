// Stand-in for ActiveAndroid (not served by any registry): base class of the stored classes; an
// object is one row of its @Table, identified by its row id.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.util.List;

public abstract class Model {

    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts the object, or updates its row once it has one; returns the row id (-1 if the insert
     * was refused).
     */
    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values = info.toValues(this);
        if (mId != null) {
            int updated = db.update("\"" + info.getName() + "\"", values,
                    "\"" + info.getIdName() + "\" = ?", new String[]{mId.toString()});
            if (updated > 0) {
                return mId;
            }
            // Where no row was updated, the object is inserted under its id; the library's save
            // would only update.
            values.put(info.getIdName(), mId);
        }
        long id = db.insert("\"" + info.getName() + "\"", null, values);
        // A refused insert clears the id here, where the library keeps -1 as the id.
        mId = id == -1 ? null : id;
        return id;
    }

    public final void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = TableInfo.of(getClass());
        ActiveAndroid.getDatabase().delete("\"" + info.getName() + "\"",
                "\"" + info.getIdName() + "\" = ?", new String[]{mId.toString()});
    }

    /**
     * The objects of the given class whose column foreignKey references this object.
     */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
    }
}
