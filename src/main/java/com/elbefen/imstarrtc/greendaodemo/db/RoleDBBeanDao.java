/*
 * Maps RoleDBBean objects to rows of ROLE_DBBEAN for greenDAO's AbstractDao. bindValues puts id,
 * name, title and group_id into statement slots 1 to 4. readEntity reads the same four columns
 * from a cursor beginning at the offset it is given, so both must keep the order of the Properties
 * ordinals. The nullable Long id on the INTEGER PRIMARY KEY column is the key: hasKey checks it
 * for null, and updateKeyAfterInsert fills it from the row id that SQLite returns.
 */
package com.elbefen.imstarrtc.greendaodemo.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbefen.imstarrtc.bean.RoleDBBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO of {@link RoleDBBean}, table ROLE_DBBEAN keyed by the position id. */
public class RoleDBBeanDao extends AbstractDao<RoleDBBean, Long> {
    public static final String TABLENAME = "ROLE_DBBEAN";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Group_id = new Property(3, Long.class, "group_id", false, "GROUP_ID");
    }

    public RoleDBBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // GROUP_ID is a plain INTEGER with no constraint, so the table itself does not check it
        // against any group row.
        db.execSQL("CREATE TABLE " + DaoMaster.ifNot(ifNotExists) + "\"ROLE_DBBEAN\" (\"_id\" INTEGER PRIMARY KEY,"
                + "\"NAME\" TEXT,\"TITLE\" TEXT,\"GROUP_ID\" INTEGER);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ROLE_DBBEAN\"");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, RoleDBBean e) {
        // Clears whatever the reused statement still holds from the previous entity before this
        // one is bound.
        stmt.clearBindings();
        DaoMaster.bind(stmt, 1, e.id);
        DaoMaster.bind(stmt, 2, e.name);
        DaoMaster.bind(stmt, 3, e.title);
        DaoMaster.bind(stmt, 4, e.group_id);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RoleDBBean e) {
        bindValues(new StandardDatabaseStatement(stmt), e);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DaoMaster.lng(cursor, offset);
    }

    @Override
    protected RoleDBBean readEntity(Cursor cursor, int offset) {
        RoleDBBean e = new RoleDBBean();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, RoleDBBean e, int offset) {
        // offset is where this entity's columns begin in the row, e.g. offset 0 reads TITLE from
        // column 2 and GROUP_ID from column 3.
        e.id = DaoMaster.lng(cursor, offset);
        e.name = DaoMaster.str(cursor, offset + 1);
        e.title = DaoMaster.str(cursor, offset + 2);
        e.group_id = DaoMaster.lng(cursor, offset + 3);
    }

    @Override
    protected Long updateKeyAfterInsert(RoleDBBean e, long rowId) {
        // Stores the row id SQLite assigned, so the entity now carries its key.
        e.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(RoleDBBean e) {
        return e != null ? e.id : null;
    }

    @Override
    protected boolean hasKey(RoleDBBean e) {
        return e.id != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
