// Stand-in for ActiveAndroid (not served by any registry): the table part of a SELECT or DELETE,
// with its where clause (values bound as parameters) and order.
package com.activeandroid.query;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

public final class From {

    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private String[] arguments;
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = clause;
        arguments = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            arguments[i] = TableInfo.toArgument(args[i]);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /**
     * The matching objects; a DELETE removes the matching rows and gives null.
     */
    public <T extends Model> List<T> execute() {
        TableInfo info = TableInfo.of(type);
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (delete) {
            db.delete("\"" + info.getName() + "\"", where, arguments);
            return null;
        }
        return info.load(db.rawQuery(sql(info, null), arguments));
    }

    /**
     * The first matching object, or null.
     */
    public <T extends Model> T executeSingle() {
        TableInfo info = TableInfo.of(type);
        List<T> result = info.load(ActiveAndroid.getDatabase().rawQuery(sql(info, "1"), arguments));
        return result.isEmpty() ? null : result.get(0);
    }

    private String sql(TableInfo info, String limit) {
        StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(info.getName()).append('"');
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }
}
