/*
 * Maps PinYinContent objects to rows of PIN_YIN_CONTENT for greenDAO's AbstractDao. bindValues
 * writes the eleven fields in Properties order into statement slots 1 to 11. readEntity reads them
 * back from column offset + ordinal, turning the ISHEAD and IS_SELECT integers into booleans.
 * Unlike the nullable Long keys of the other DAOs, the key is a primitive int id, so hasKey is
 * always true and getKey widens the id to Long. The stored DaoSession is handed to each entity
 * that greenDAO attaches.
 */
package com.elbefen.imstarrtc.greendaodemo.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbefen.imstarrtc.adapter.PinYinContent;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO of {@link PinYinContent}, table PIN_YIN_CONTENT keyed by the user id, one row per contact. */
public class PinYinContentDao extends AbstractDao<PinYinContent, Long> {
    public static final String TABLENAME = "PIN_YIN_CONTENT";

    public static class Properties {
        /**
         * Declared as int with a NOT NULL column, so every entity carries an id value.
         */
        public final static Property Id = new Property(0, int.class, "id", true, "_id");
        public final static Property Pyhead = new Property(1, String.class, "pyhead", false, "PYHEAD");
        public final static Property PyStr = new Property(2, String.class, "pyStr", false, "PY_STR");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Group_id = new Property(4, Long.class, "group_id", false, "GROUP_ID");
        public final static Property Role_id = new Property(5, Long.class, "role_id", false, "ROLE_ID");
        public final static Property Head_url = new Property(6, String.class, "head_url", false, "HEAD_URL");
        public final static Property Allpy = new Property(7, String.class, "allpy", false, "ALLPY");
        public final static Property Ishead = new Property(8, boolean.class, "ishead", false, "ISHEAD");
        public final static Property IsSelect = new Property(9, boolean.class, "isSelect", false, "IS_SELECT");
        public final static Property ChooseCount = new Property(10, int.class, "chooseCount", false, "CHOOSE_COUNT");
    }

    private final DaoSession daoSession;

    public PinYinContentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // The three trailing columns are NOT NULL because they hold the primitive boolean and int
        // fields, which always have a value to bind.
        db.execSQL("CREATE TABLE " + DaoMaster.ifNot(ifNotExists) + "\"PIN_YIN_CONTENT\" (\"_id\" INTEGER PRIMARY KEY NOT NULL,"
                + "\"PYHEAD\" TEXT,\"PY_STR\" TEXT,\"NAME\" TEXT,\"GROUP_ID\" INTEGER,\"ROLE_ID\" INTEGER,\"HEAD_URL\" TEXT,"
                + "\"ALLPY\" TEXT,\"ISHEAD\" INTEGER NOT NULL,\"IS_SELECT\" INTEGER NOT NULL,\"CHOOSE_COUNT\" INTEGER NOT NULL);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PIN_YIN_CONTENT\"");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, PinYinContent e) {
        stmt.clearBindings();
        // Order must match the Properties ordinals, since slot i + 1 takes values[i]; primitives
        // are boxed here, e.g. chooseCount 3 goes in as Integer 3 at slot 11.
        Object[] values = {e.id, e.pyhead, e.pyStr, e.name, e.group_id, e.role_id, e.head_url, e.allpy,
                e.ishead, e.isSelect, e.chooseCount};
        for (int i = 0; i < values.length; i++) {
            DaoMaster.bind(stmt, i + 1, values[i]);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PinYinContent e) {
        bindValues(new StandardDatabaseStatement(stmt), e);
    }

    @Override
    protected void attachEntity(PinYinContent e) {
        super.attachEntity(e);
        // Runs after the base attach work and gives the entity the session this DAO was built
        // with.
        e.__setDaoSession(daoSession);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // Reads the key straight as a long; the _id column is NOT NULL, so there is no null case
        // to handle.
        return cursor.getLong(offset);
    }

    @Override
    protected PinYinContent readEntity(Cursor cursor, int offset) {
        PinYinContent e = new PinYinContent();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, PinYinContent e, int offset) {
        e.id = cursor.getInt(offset);
        e.pyhead = DaoMaster.str(cursor, offset + 1);
        e.pyStr = DaoMaster.str(cursor, offset + 2);
        e.name = DaoMaster.str(cursor, offset + 3);
        e.group_id = DaoMaster.lng(cursor, offset + 4);
        e.role_id = DaoMaster.lng(cursor, offset + 5);
        e.head_url = DaoMaster.str(cursor, offset + 6);
        e.allpy = DaoMaster.str(cursor, offset + 7);
        // Any nonzero integer reads back as true, e.g. a stored 1 gives ishead true.
        e.ishead = cursor.getInt(offset + 8) != 0;
        e.isSelect = cursor.getInt(offset + 9) != 0;
        e.chooseCount = cursor.getInt(offset + 10);
    }

    @Override
    protected Long updateKeyAfterInsert(PinYinContent e, long rowId) {
        // The cast narrows rowId to the int field, while the returned Long keeps the full value.
        e.id = (int) rowId;
        return rowId;
    }

    @Override
    protected Long getKey(PinYinContent e) {
        return e != null ? (long) e.id : null;
    }

    @Override
    protected boolean hasKey(PinYinContent e) {
        // id is a primitive int and can never be null, so every entity counts as having a key.
        return true;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
