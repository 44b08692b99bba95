/*
 * Maps each registered DAO class to a DaoConfig built on the stored database handle.
 */
package de.greenrobot.dao;

import java.util.HashMap;
import java.util.Map;

import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/** Stands in for the modified greenDAO fork: the DAO configs of one database (SQLiteDatabase or db.sqlite3sec). */
public abstract class AbstractDaoMaster {
    protected final Object db;
    protected final int schemaVersion;
    protected final Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap =
            new HashMap<Class<? extends AbstractDao<?, ?>>, DaoConfig>();

    public AbstractDaoMaster(Object db, int schemaVersion) {
        this.db = db;
        this.schemaVersion = schemaVersion;
    }

    protected void registerDaoClass(Class<? extends AbstractDao<?, ?>> daoClass) {
        daoConfigMap.put(daoClass, new DaoConfig(db, daoClass));
    }

    public abstract AbstractDaoSession newSession();

    public abstract AbstractDaoSession newSession(IdentityScopeType type);
}
