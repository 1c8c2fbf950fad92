// Stand-in for ActiveAndroid (not served by any registry): opens the SQLite database that the
// Model classes are stored in, and runs transactions on it. Tables are created when a Model class
// is first used (see TableInfo), since the callers name no model list.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {

    /**
     * The name is fixed here, while the library reads it from the AA_DB_NAME meta-data of the
     * manifest.
     */
    private static final String DATABASE_NAME = "activeandroid.db";

    private static Context context;
    private static volatile SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        initialize(context, false);
    }

    /**
     * Opens the database of the application of the given context; calling it again for the same
     * application keeps the open database.
     */
    public static synchronized void initialize(Context context, boolean loggingEnabled) {
        // loggingEnabled is ignored here, while the library switches its own logging on or off
        // with it.
        Context application = context.getApplicationContext();
        if (application == ActiveAndroid.context) {
            return;
        }
        if (helper != null) {
            helper.close();
        }
        ActiveAndroid.context = application;
        helper = new SQLiteOpenHelper(application, DATABASE_NAME, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        TableInfo.reset();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    public static SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return helper.getWritableDatabase();
    }
}
