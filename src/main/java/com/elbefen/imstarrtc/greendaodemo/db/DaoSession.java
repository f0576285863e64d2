/*
 * Creates one DAO per entity for a single session. Each DAO gets its own clone of the master's
 * DaoConfig, with an identity scope of the requested type. Each DAO is also registered against its
 * entity class so that the generic session methods can find it. The DAOs are built with this
 * session, and entities holding the session resolve their department and position through
 * getGroupDBBeanDao and getRoleDBBeanDao.
 */
package com.elbefen.imstarrtc.greendaodemo.db;

import com.elbefen.imstarrtc.adapter.PinYinContent;
import com.elbefen.imstarrtc.bean.GroupDBBean;
import com.elbefen.imstarrtc.bean.RoleDBBean;
import com.elbefen.imstarrtc.bean.UserDBBean;
import com.elbefen.imstarrtc.bean.UserTimeDBBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/** One unit of work on the address-book database: the five DAOs sharing one identity scope each. */
public class DaoSession extends AbstractDaoSession {
    private final UserDBBeanDao userDBBeanDao;
    private final GroupDBBeanDao groupDBBeanDao;
    private final RoleDBBeanDao roleDBBeanDao;
    private final UserTimeDBBeanDao userTimeDBBeanDao;
    private final PinYinContentDao pinYinContentDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        userDBBeanDao = new UserDBBeanDao(config(daoConfigMap, UserDBBeanDao.class, type), this);
        groupDBBeanDao = new GroupDBBeanDao(config(daoConfigMap, GroupDBBeanDao.class, type), this);
        roleDBBeanDao = new RoleDBBeanDao(config(daoConfigMap, RoleDBBeanDao.class, type), this);
        userTimeDBBeanDao = new UserTimeDBBeanDao(config(daoConfigMap, UserTimeDBBeanDao.class, type), this);
        pinYinContentDao = new PinYinContentDao(config(daoConfigMap, PinYinContentDao.class, type), this);
        // registerDao ties each entity class to its DAO, so the generic operations
        // AbstractDaoSession offers by entity type reach the right table.
        registerDao(UserDBBean.class, userDBBeanDao);
        registerDao(GroupDBBean.class, groupDBBeanDao);
        registerDao(RoleDBBean.class, roleDBBeanDao);
        registerDao(UserTimeDBBean.class, userTimeDBBeanDao);
        registerDao(PinYinContent.class, pinYinContentDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> map,
                                    Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning leaves the master's shared config untouched, so each session gets its own
        // identity scope. A DAO class missing from the master's map makes get return null, and the
        // clone call then throws a NullPointerException.
        DaoConfig config = map.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    public UserDBBeanDao getUserDBBeanDao() {
        return userDBBeanDao;
    }

    public GroupDBBeanDao getGroupDBBeanDao() {
        return groupDBBeanDao;
    }

    public RoleDBBeanDao getRoleDBBeanDao() {
        return roleDBBeanDao;
    }

    public UserTimeDBBeanDao getUserTimeDBBeanDao() {
        return userTimeDBBeanDao;
    }

    public PinYinContentDao getPinYinContentDao() {
        return pinYinContentDao;
    }
}
