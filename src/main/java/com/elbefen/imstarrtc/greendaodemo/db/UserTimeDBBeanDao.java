/*
 * Maps UserTimeDBBean objects to rows of USER_TIME_DBBEAN for greenDAO's AbstractDao, keyed by a
 * String id rather than a number. bindValues writes the six fields into slots 1 to 6, and
 * readEntity reads them back from offset + ordinal, with the two page counts read as plain ints.
 * The key column is TEXT, so it is not SQLite's row id. updateKeyAfterInsert therefore ignores
 * rowId and returns the entity's own id.
 */
package com.elbefen.imstarrtc.greendaodemo.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbefen.imstarrtc.bean.UserTimeDBBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO of {@link UserTimeDBBean}, table USER_TIME_DBBEAN keyed by the account id (text). */
public class UserTimeDBBeanDao extends AbstractDao<UserTimeDBBean, String> {
    public static final String TABLENAME = "USER_TIME_DBBEAN";

    public static class Properties {
        /**
         * The key column is named ID, not _id as in the numeric-key tables, and it holds text.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Usertime = new Property(1, String.class, "usertime", false, "USERTIME");
        public final static Property GroupTime = new Property(2, String.class, "groupTime", false, "GROUP_TIME");
        public final static Property RoleTime = new Property(3, String.class, "roleTime", false, "ROLE_TIME");
        public final static Property CurrentPages = new Property(4, int.class, "currentPages", false, "CURRENT_PAGES");
        public final static Property TotalPages = new Property(5, int.class, "totalPages", false, "TOTAL_PAGES");
    }

    public UserTimeDBBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With TEXT PRIMARY KEY NOT NULL, SQLite generates no key value, so the caller must set id
        // before inserting.
        db.execSQL("CREATE TABLE " + DaoMaster.ifNot(ifNotExists) + "\"USER_TIME_DBBEAN\" (\"ID\" TEXT PRIMARY KEY NOT NULL,"
                + "\"USERTIME\" TEXT,\"GROUP_TIME\" TEXT,\"ROLE_TIME\" TEXT,"
                + "\"CURRENT_PAGES\" INTEGER NOT NULL,\"TOTAL_PAGES\" INTEGER NOT NULL);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_TIME_DBBEAN\"");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, UserTimeDBBean e) {
        stmt.clearBindings();
        DaoMaster.bind(stmt, 1, e.id);
        DaoMaster.bind(stmt, 2, e.usertime);
        DaoMaster.bind(stmt, 3, e.groupTime);
        DaoMaster.bind(stmt, 4, e.roleTime);
        // currentPages and totalPages are primitive ints, so a value is always bound, which suits
        // their NOT NULL columns.
        DaoMaster.bind(stmt, 5, e.currentPages);
        DaoMaster.bind(stmt, 6, e.totalPages);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserTimeDBBean e) {
        bindValues(new StandardDatabaseStatement(stmt), e);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        return DaoMaster.str(cursor, offset);
    }

    @Override
    protected UserTimeDBBean readEntity(Cursor cursor, int offset) {
        UserTimeDBBean e = new UserTimeDBBean();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, UserTimeDBBean e, int offset) {
        e.id = DaoMaster.str(cursor, offset);
        e.usertime = DaoMaster.str(cursor, offset + 1);
        e.groupTime = DaoMaster.str(cursor, offset + 2);
        e.roleTime = DaoMaster.str(cursor, offset + 3);
        // Read with getInt directly because these columns are NOT NULL.
        e.currentPages = cursor.getInt(offset + 4);
        e.totalPages = cursor.getInt(offset + 5);
    }

    @Override
    protected String updateKeyAfterInsert(UserTimeDBBean e, long rowId) {
        // rowId is SQLite's internal row number and has nothing to do with this text key, so the
        // entity's id is returned unchanged, e.g. id "u1" stays "u1".
        return e.id;
    }

    @Override
    protected String getKey(UserTimeDBBean e) {
        return e != null ? e.id : null;
    }

    @Override
    protected boolean hasKey(UserTimeDBBean e) {
        // A null id means the entity has no key yet.
        return e.id != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
