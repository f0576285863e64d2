/*
 * Maps GroupDBBean objects to rows of the GROUP_DBBEAN table for greenDAO, which drives every
 * member here through AbstractDao. Writes go through bindValues, which puts the four fields into
 * statement slots 1 to 4 in the order of the Properties ordinals. Reads go through readEntity and
 * readKey, which take the same columns from a cursor starting at a given offset. The key is the
 * nullable Long id on the INTEGER PRIMARY KEY column, so hasKey, getKey and updateKeyAfterInsert
 * all work off e.id.
 */
package com.elbefen.imstarrtc.greendaodemo.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbefen.imstarrtc.bean.GroupDBBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO of {@link GroupDBBean}, table GROUP_DBBEAN keyed by the department id. */
public class GroupDBBeanDao extends AbstractDao<GroupDBBean, Long> {
    public static final String TABLENAME = "GROUP_DBBEAN";

    /**
     * Each ordinal equals the column's position in CREATE TABLE and in the cursor reads below, so
     * adding a column means changing all three together.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Parent_id = new Property(2, String.class, "parent_id", false, "PARENT_ID");
        public final static Property Code = new Property(3, String.class, "code", false, "CODE");
    }

    public GroupDBBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // INTEGER PRIMARY KEY makes _id the SQLite row id, which is why updateKeyAfterInsert can
        // copy rowId into e.id.
        db.execSQL("CREATE TABLE " + DaoMaster.ifNot(ifNotExists) + "\"GROUP_DBBEAN\" (\"_id\" INTEGER PRIMARY KEY,"
                + "\"NAME\" TEXT,\"PARENT_ID\" TEXT,\"CODE\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_DBBEAN\"");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, GroupDBBean e) {
        // greenDAO reuses its statements, so slots left over from the previous entity are cleared
        // first.
        stmt.clearBindings();
        DaoMaster.bind(stmt, 1, e.id);
        DaoMaster.bind(stmt, 2, e.name);
        DaoMaster.bind(stmt, 3, e.parent_id);
        DaoMaster.bind(stmt, 4, e.code);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GroupDBBean e) {
        bindValues(new StandardDatabaseStatement(stmt), e);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DaoMaster.lng(cursor, offset);
    }

    @Override
    protected GroupDBBean readEntity(Cursor cursor, int offset) {
        GroupDBBean e = new GroupDBBean();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, GroupDBBean e, int offset) {
        e.id = DaoMaster.lng(cursor, offset);
        e.name = DaoMaster.str(cursor, offset + 1);
        e.parent_id = DaoMaster.str(cursor, offset + 2);
        e.code = DaoMaster.str(cursor, offset + 3);
    }

    @Override
    protected Long updateKeyAfterInsert(GroupDBBean e, long rowId) {
        // Copies the row id SQLite gave the insert back into the entity, e.g. rowId 12 makes e.id
        // 12, so later updates and deletes find the row.
        e.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(GroupDBBean e) {
        return e != null ? e.id : null;
    }

    @Override
    protected boolean hasKey(GroupDBBean e) {
        return e.id != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
