/*
 * Sets up greenDAO access for the address book. The constructor registers the five DAO classes
 * under schema version 1. createAllTables and dropAllTables run each DAO's table SQL in the same
 * order, and newSession passes the shared config map to a DaoSession. DevOpenHelper creates and
 * upgrades the database through those two static methods. The package-level helpers ifNot, bind,
 * str and lng give the DAOs shared SQL-building, binding and cursor-reading code.
 */
package com.elbefen.imstarrtc.greendaodemo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Entry to the address-book database (schema version 1): registers the five DAOs, creates their
 * tables and opens sessions.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * This number goes to both the master and DevOpenHelper; raising it makes the next open of an
     * older database run onUpgrade, which wipes and rebuilds every table.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        UserDBBeanDao.createTable(db, ifNotExists);
        GroupDBBeanDao.createTable(db, ifNotExists);
        RoleDBBeanDao.createTable(db, ifNotExists);
        UserTimeDBBeanDao.createTable(db, ifNotExists);
        PinYinContentDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        UserDBBeanDao.dropTable(db, ifExists);
        GroupDBBeanDao.dropTable(db, ifExists);
        RoleDBBeanDao.dropTable(db, ifExists);
        UserTimeDBBeanDao.dropTable(db, ifExists);
        PinYinContentDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps a plain SQLiteDatabase in greenDAO's Database interface so both constructors share
        // the registration below.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(UserDBBeanDao.class);
        registerDaoClass(GroupDBBeanDao.class);
        registerDaoClass(RoleDBBeanDao.class);
        registerDaoClass(UserTimeDBBeanDao.class);
        registerDaoClass(PinYinContentDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Without an argument the session uses IdentityScopeType.Session, so loading the same key
        // twice in one session returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Creates the tables on first open; a schema change drops and recreates them (dev data only). */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Every stored row is lost here. The drop uses ifExists true, so a missing table does
            // not fail, and onCreate then recreates the tables with ifNotExists false.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    static String ifNot(boolean ifNotExists) {
        // For example, "CREATE TABLE " + ifNot(true) gives "CREATE TABLE IF NOT EXISTS ", and the
        // trailing space lets the table name follow directly.
        return ifNotExists ? "IF NOT EXISTS " : "";
    }

    static void bind(DatabaseStatement stmt, int index, Object value) {
        // A null value binds SQL NULL and a Boolean binds 1 or 0. Any Number goes through
        // longValue, so a Double of 2.7 is stored as 2. Anything else is stored as its toString
        // text.
        if (value == null) {
            stmt.bindNull(index);
        } else if (value instanceof Boolean) {
            stmt.bindLong(index, (Boolean) value ? 1 : 0);
        } else if (value instanceof Number) {
            stmt.bindLong(index, ((Number) value).longValue());
        } else {
            stmt.bindString(index, value.toString());
        }
    }

    static String str(Cursor cursor, int index) {
        // isNull is checked first so that a NULL column comes back as null rather than the
        // cursor's default; lng does the same, so a NULL key stays null instead of becoming 0.
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    static Long lng(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }
}
