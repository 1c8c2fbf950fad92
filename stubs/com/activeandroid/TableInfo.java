// Stand-in for ActiveAndroid (not served by any registry): the table of a Model class as its
// @Table/@Column annotations give it; creates the table on first use and moves values between
// fields and rows. Booleans are stored as 0/1, dates as epoch ms, enums by name, and a Model field
// as the referenced row's id (loaded back as an object).
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {

    private static final Map<Class<?>, TableInfo> TABLES = new HashMap<>();

    private final Class<? extends Model> type;
    private final String name;
    private final String idName;
    private final List<Field> fields = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        // A class without @Table throws a NullPointerException here; the library then takes the
        // class's simple name as the table name and Id as the id column.
        Table table = type.getAnnotation(Table.class);
        this.name = table.name();
        this.idName = table.id();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
    }

    static synchronized void reset() {
        TABLES.clear();
    }

    /**
     * The table of the given class, created in the database if this is its first use. The table is
     * created outside the lock: a thread in a transaction holds the database while it may need the lock.
     */
    public static TableInfo of(Class<? extends Model> type) {
        synchronized (TableInfo.class) {
            if (TABLES.containsKey(type)) {
                return TABLES.get(type);
            }
        }
        TableInfo info = new TableInfo(type);
        info.create();
        synchronized (TableInfo.class) {
            TABLES.put(type, info);
        }
        return info;
    }

    public String getName() {
        return name;
    }

    public String getIdName() {
        return idName;
    }

    @SuppressWarnings("unchecked")
    private void create() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name)
                .append("\" (\"").append(idName).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            Class<?> fieldType = field.getType();
            sql.append(", \"").append(column.name()).append("\" ").append(sqlType(fieldType));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            // Only a Model-typed column with an action other than NO_ACTION gets a REFERENCES
            // clause here; the library adds one to every Model-typed column.
            if (Model.class.isAssignableFrom(fieldType)
                    && (column.onDelete() != Column.ForeignKeyAction.NO_ACTION
                    || column.onUpdate() != Column.ForeignKeyAction.NO_ACTION)) {
                TableInfo target = of((Class<? extends Model>) fieldType);
                sql.append(" REFERENCES \"").append(target.name).append("\"(\"").append(target.idName)
                        .append("\") ON DELETE ").append(column.onDelete().name().replace('_', ' '))
                        .append(" ON UPDATE ").append(column.onUpdate().name().replace('_', ' '));
            }
        }
        ActiveAndroid.getDatabase().execSQL(sql.append(")").toString());
    }

    /**
     * A byte[] field gets INTEGER here and is stored as its toString, where the library stores it
     * as a BLOB.
     */
    private static String sqlType(Class<?> type) {
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == String.class || type.isEnum()) {
            return "TEXT";
        }
        return "INTEGER";
    }

    /**
     * A value as a query argument, in the form it is stored in.
     */
    public static String toArgument(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Date) {
            return Long.toString(((Date) value).getTime());
        }
        if (value instanceof Model) {
            return String.valueOf(((Model) value).getId());
        }
        return value.toString();
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                String column = field.getAnnotation(Column.class).name();
                Object value = field.get(model);
                if (value instanceof Model) {
                    value = ((Model) value).getId();
                }
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(column, ((Date) value).getTime());
                } else if (value instanceof Enum) {
                    values.put(column, ((Enum<?>) value).name());
                } else if (value instanceof Long) {
                    values.put(column, (Long) value);
                } else if (value instanceof Integer) {
                    values.put(column, (Integer) value);
                } else if (value instanceof Float) {
                    values.put(column, (Float) value);
                } else if (value instanceof Double) {
                    values.put(column, (Double) value);
                } else {
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Rows of the cursor as objects; a referenced row already loaded by this call is shared.
     */
    public <T extends Model> List<T> load(Cursor cursor) {
        // Objects are shared only within one load here; the library keeps loaded rows in an entity
        // cache, so later queries give back the same object for the same row.
        return load(cursor, new HashMap<String, Model>());
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> load(Cursor cursor, Map<String, Model> loaded) {
        List<T> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(idName));
                String key = name + "#" + id;
                T model = (T) loaded.get(key);
                if (model == null) {
                    model = (T) newInstance();
                    model.setId(id);
                    loaded.put(key, model);
                    fill(model, cursor, loaded);
                }
                result.add(model);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private Model newInstance() {
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void fill(Model model, Cursor cursor, Map<String, Model> loaded) {
        try {
            for (Field field : fields) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                if (cursor.isNull(index)) {
                    if (!field.getType().isPrimitive()) {
                        field.set(model, null);
                    }
                    continue;
                }
                Class<?> type = field.getType();
                Object value;
                if (type == long.class || type == Long.class) {
                    value = cursor.getLong(index);
                } else if (type == int.class || type == Integer.class) {
                    value = cursor.getInt(index);
                } else if (type == boolean.class || type == Boolean.class) {
                    value = cursor.getInt(index) != 0;
                } else if (type == float.class || type == Float.class) {
                    value = cursor.getFloat(index);
                } else if (type == double.class || type == Double.class) {
                    value = cursor.getDouble(index);
                } else if (type == Date.class) {
                    value = new Date(cursor.getLong(index));
                } else if (type.isEnum()) {
                    value = Enum.valueOf((Class<Enum>) type, cursor.getString(index));
                } else if (Model.class.isAssignableFrom(type)) {
                    value = loadReference((Class<? extends Model>) type, cursor.getLong(index), loaded);
                } else {
                    value = cursor.getString(index);
                }
                field.set(model, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Model loadReference(Class<? extends Model> type, long id, Map<String, Model> loaded) {
        TableInfo target = of(type);
        Model model = loaded.get(target.name + "#" + id);
        if (model != null) {
            return model;
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM \"" + target.name + "\" WHERE \"" + target.idName + "\" = ?",
                new String[]{Long.toString(id)});
        List<Model> models = target.load(cursor, loaded);
        return models.isEmpty() ? null : models.get(0);
    }
}
