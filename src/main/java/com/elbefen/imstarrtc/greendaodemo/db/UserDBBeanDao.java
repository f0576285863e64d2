/*
 * Maps UserDBBean objects to rows of USER_DBBEAN for greenDAO's AbstractDao. bindValues copies the
 * twelve fields into an array in Properties order and binds element i to slot i + 1. readEntity
 * reads column offset + ordinal back into each field. The array, the Properties ordinals and the
 * CREATE TABLE column list must therefore all keep the same order. The nullable Long id on the
 * INTEGER PRIMARY KEY column is the key, filled from SQLite's row id after an insert. The
 * DaoSession given to the constructor is kept and passed to each entity in attachEntity.
 */
package com.elbefen.imstarrtc.greendaodemo.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbefen.imstarrtc.bean.UserDBBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO of {@link UserDBBean}, table USER_DBBEAN keyed by the user id. */
public class UserDBBeanDao extends AbstractDao<UserDBBean, Long> {
    public static final String TABLENAME = "USER_DBBEAN";

    /**
     * Ordinals run from 0 to 11 and serve as cursor offsets and, plus one, as bind slots.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Real_name = new Property(1, String.class, "real_name", false, "REAL_NAME");
        public final static Property Group_id = new Property(2, Long.class, "group_id", false, "GROUP_ID");
        public final static Property Role_id = new Property(3, Long.class, "role_id", false, "ROLE_ID");
        public final static Property Face = new Property(4, String.class, "face", false, "FACE");
        public final static Property Phone = new Property(5, String.class, "phone", false, "PHONE");
        public final static Property Sex = new Property(6, String.class, "sex", false, "SEX");
        public final static Property Birthday = new Property(7, String.class, "birthday", false, "BIRTHDAY");
        public final static Property Address = new Property(8, String.class, "address", false, "ADDRESS");
        public final static Property Qq = new Property(9, String.class, "qq", false, "QQ");
        public final static Property Email = new Property(10, String.class, "email", false, "EMAIL");
        public final static Property Description = new Property(11, String.class, "description", false, "DESCRIPTION");
    }

    /**
     * Kept to hand to entities in attachEntity; the base class receives the same session through
     * super.
     */
    private final DaoSession daoSession;

    public UserDBBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // GROUP_ID and ROLE_ID are plain INTEGER columns without constraints, and every other
        // field except the key is TEXT.
        db.execSQL("CREATE TABLE " + DaoMaster.ifNot(ifNotExists) + "\"USER_DBBEAN\" (\"_id\" INTEGER PRIMARY KEY,"
                + "\"REAL_NAME\" TEXT,\"GROUP_ID\" INTEGER,\"ROLE_ID\" INTEGER,\"FACE\" TEXT,\"PHONE\" TEXT,\"SEX\" TEXT,"
                + "\"BIRTHDAY\" TEXT,\"ADDRESS\" TEXT,\"QQ\" TEXT,\"EMAIL\" TEXT,\"DESCRIPTION\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_DBBEAN\"");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, UserDBBean e) {
        stmt.clearBindings();
        // Example: values[0] (id) goes to slot 1 and values[1] (real_name) to slot 2; leaving a
        // field out here would shift every later slot onto the wrong column.
        Object[] values = {e.id, e.real_name, e.group_id, e.role_id, e.face, e.phone, e.sex, e.birthday,
                e.address, e.qq, e.email, e.description};
        for (int i = 0; i < values.length; i++) {
            DaoMaster.bind(stmt, i + 1, values[i]);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserDBBean e) {
        bindValues(new StandardDatabaseStatement(stmt), e);
    }

    @Override
    protected void attachEntity(UserDBBean e) {
        super.attachEntity(e);
        // Runs after the base attach so the entity ends up holding this DAO's session.
        e.__setDaoSession(daoSession);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return DaoMaster.lng(cursor, offset);
    }

    @Override
    protected UserDBBean readEntity(Cursor cursor, int offset) {
        UserDBBean e = new UserDBBean();
        readEntity(cursor, e, offset);
        return e;
    }

    @Override
    protected void readEntity(Cursor cursor, UserDBBean e, int offset) {
        // These offsets mirror the array order in bindValues, e.g. offset 0 reads EMAIL from
        // column 10.
        e.id = DaoMaster.lng(cursor, offset);
        e.real_name = DaoMaster.str(cursor, offset + 1);
        e.group_id = DaoMaster.lng(cursor, offset + 2);
        e.role_id = DaoMaster.lng(cursor, offset + 3);
        e.face = DaoMaster.str(cursor, offset + 4);
        e.phone = DaoMaster.str(cursor, offset + 5);
        e.sex = DaoMaster.str(cursor, offset + 6);
        e.birthday = DaoMaster.str(cursor, offset + 7);
        e.address = DaoMaster.str(cursor, offset + 8);
        e.qq = DaoMaster.str(cursor, offset + 9);
        e.email = DaoMaster.str(cursor, offset + 10);
        e.description = DaoMaster.str(cursor, offset + 11);
    }

    @Override
    protected Long updateKeyAfterInsert(UserDBBean e, long rowId) {
        // Writes the row id from the insert back into the entity so that it carries its key.
        e.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(UserDBBean e) {
        return e != null ? e.id : null;
    }

    @Override
    protected boolean hasKey(UserDBBean e) {
        return e.id != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
