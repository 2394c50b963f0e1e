/*
 * Opens a single shared writable SQLite database for the app and creates its three tables when the
 * database file is first created. Callers go through the static getDatabase and closeDatabase,
 * both synchronized on the class; the constructor is private. The open database is held only
 * through a weak reference, so after it is closed or collected the next getDatabase call opens it
 * again.
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.support.SupportUtils;

import java.lang.ref.WeakReference;

public class AppDbHelper extends SQLiteOpenHelper {

    /**
     * Weak, so this field alone does not keep the database alive; null before the first open and
     * after closeDatabase.
     */
    private static WeakReference<SQLiteDatabase> instance;

    static synchronized SQLiteDatabase getDatabase(Context context) {
        // Read once into a strong reference, so a collection cannot clear it before the return.
        SQLiteDatabase database = instance == null ? null : instance.get();
        if (database == null) {
            // Opening the helper with version 1 runs onCreate the first time the file is created;
            // later calls reuse the existing file.
            database = new AppDbHelper(context, "appDb_v2.db", null, 1).getWritableDatabase();
            instance = new WeakReference<>(database);
        }
        return database;
    }

    static synchronized void closeDatabase() {
        // Nothing to close if no database was opened or it was already collected.
        if (instance == null || instance.get() == null) {
            return;
        }
        if (instance.get().isOpen()) {
            instance.get().close();
            instance.clear();
        }
        // Cleared even when the database was already closed, so the next getDatabase opens a fresh
        // one.
        instance = null;
    }

    private AppDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(RadioChannel.createTableSql());
        db.execSQL(TrackRecord.createTableSql());
        db.execSQL(PlayQueueDb.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SupportUtils.logInfo("AAA");
    }

    enum SortOrder {
        ASC,
        DESC
    }
}
