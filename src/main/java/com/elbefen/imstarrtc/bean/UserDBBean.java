package com.elbefen.imstarrtc.bean;

import com.elbefen.imstarrtc.greendaodemo.db.DaoSession;

/**
 * A contact of the address book (greenDAO entity, table USER_DBBEAN; also read by fastjson from
 * data.user.data of /get_user). Its department and position are to-one relations on group_id and
 * role_id, resolved through the session the entity was loaded with.
 */
public class UserDBBean {
    public Long id;
    public String real_name;
    public Long group_id;
    public Long role_id;
    public String face;
    public String phone;
    public String sex;
    public String birthday;
    public String address;
    public String qq;
    public String email;
    public String description;

    private transient DaoSession daoSession;
    private transient GroupDBBean groupDBBean;
    private transient Long groupDBBean__resolvedKey;
    private transient RoleDBBean roleDBBean;
    private transient Long roleDBBean__resolvedKey;

    public Long getId() {
        return id;
    }

    public String getReal_name() {
        return real_name;
    }

    public String getFace() {
        return face;
    }

    public String getPhone() {
        return phone;
    }

    public String getSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getAddress() {
        return address;
    }

    public String getQq() {
        return qq;
    }

    public String getEmail() {
        return email;
    }

    public String getDescription() {
        return description;
    }

    /** Called by the DAO when the entity is loaded or stored. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public GroupDBBean getGroupDBBean() {
        Long key = group_id;
        if (daoSession != null && (groupDBBean__resolvedKey == null || !groupDBBean__resolvedKey.equals(key))) {
            GroupDBBean found = daoSession.getGroupDBBeanDao().load(key);
            synchronized (this) {
                groupDBBean = found;
                groupDBBean__resolvedKey = key;
            }
        }
        return groupDBBean;
    }

    public RoleDBBean getRoleDBBean() {
        Long key = role_id;
        if (daoSession != null && (roleDBBean__resolvedKey == null || !roleDBBean__resolvedKey.equals(key))) {
            RoleDBBean found = daoSession.getRoleDBBeanDao().load(key);
            synchronized (this) {
                roleDBBean = found;
                roleDBBean__resolvedKey = key;
            }
        }
        return roleDBBean;
    }
}
