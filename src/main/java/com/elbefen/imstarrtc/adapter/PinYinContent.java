package com.elbefen.imstarrtc.adapter;

import com.elbefen.imstarrtc.bean.GroupDBBean;
import com.elbefen.imstarrtc.bean.RoleDBBean;
import com.elbefen.imstarrtc.greendaodemo.db.DaoSession;

/**
 * One row of the contact pickers: a contact, or (ishead) the section header before it. Stored by
 * greenDAO (table PIN_YIN_CONTENT, keyed by the user id) for the address book. pyhead holds the
 * upper-case initials, pyStr the first letter, allpy the full upper-case pinyin; chooseCount is the
 * order the row is shown in (0 name, 1 department, 2 position). The department and position are
 * to-one relations on group_id and role_id: resolved through the session of a loaded row, or the
 * beans handed to setGroupDBBean/setRoleDBBean on a row built in memory.
 */
public class PinYinContent {
    public String pyhead;
    public String pyStr;
    public String name;
    public Long group_id;
    public Long role_id;
    public String head_url;
    public int id;
    public String allpy;
    public boolean ishead;
    public boolean isSelect;
    public int chooseCount;

    private transient DaoSession daoSession;
    private transient GroupDBBean groupDBBean;
    private transient Long groupDBBean__resolvedKey;
    private transient RoleDBBean roleDBBean;
    private transient Long roleDBBean__resolvedKey;

    public PinYinContent() {
    }

    public PinYinContent(String pyhead, String pyStr, String name, Long group_id, Long role_id, String head_url,
                         int id, String allpy, boolean ishead, boolean isSelect, int chooseCount) {
        this.pyhead = pyhead;
        this.pyStr = pyStr;
        this.name = name;
        this.group_id = group_id;
        this.role_id = role_id;
        this.head_url = head_url;
        this.id = id;
        this.allpy = allpy;
        this.ishead = ishead;
        this.isSelect = isSelect;
        this.chooseCount = chooseCount;
    }

    public int getId() {
        return id;
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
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

    public void setGroupDBBean(GroupDBBean groupDBBean) {
        synchronized (this) {
            this.groupDBBean = groupDBBean;
            group_id = groupDBBean == null ? null : groupDBBean.getId();
            groupDBBean__resolvedKey = group_id;
        }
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

    public void setRoleDBBean(RoleDBBean roleDBBean) {
        synchronized (this) {
            this.roleDBBean = roleDBBean;
            role_id = roleDBBean == null ? null : roleDBBean.getId();
            roleDBBean__resolvedKey = role_id;
        }
    }
}
