package com.elbefen.imstarrtc.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

/**
 * Opens one SQLite file per user ("&lt;userId&gt;.db" in the given folder) and runs statements on it.
 * A failed statement is logged; a failed query, or any call while no file is open, gives null.
 */
public class CoreDBManager {
    private static final String TAG = "CoreDBManager";
    private SQLiteDatabase db;

    public CoreDBManager() {
    }

    public synchronized void initCoreDB(String dirPath, String userId) {
        close();
        File dir = new File(dirPath);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dirPath);
        }
        db = SQLiteDatabase.openOrCreateDatabase(new File(dir, userId + ".db"), null);
    }

    public synchronized void execSQL(String sql) {
        if (db == null) return;
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            Log.e(TAG, sql, e);
        }
    }

    public synchronized void execSQL(String sql, Object[] args) {
        if (db == null) return;
        try {
            db.execSQL(sql, args);
        } catch (Exception e) {
            Log.e(TAG, sql, e);
        }
    }

    public synchronized Cursor rawQuery(String sql, String[] args) {
        if (db == null) return null;
        try {
            return db.rawQuery(sql, args);
        } catch (Exception e) {
            Log.e(TAG, sql, e);
            return null;
        }
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
