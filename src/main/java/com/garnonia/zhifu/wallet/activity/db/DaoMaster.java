/*
 * Opens the wallet schema at version 1 and registers a DAO class for each wallet table, then hands
 * out WalletDaoSession objects that share the configs built at registration. Both constructors
 * register before returning, since each session is built from daoConfigMap.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO: registers all DAO classes and creates sessions for them.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * The db version for the current schema
     */
    public static final int VERSION = 1;
    public static final int SECDBVERSION = 1;

  @Override
    public AbstractDaoSession newSession() {
        return newDaoSession();
    }

    @Override
    public AbstractDaoSession newSession(IdentityScopeType type) {
        return newDaoSession(type);
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, VERSION);
        registerDaos();
    }

    public DaoMaster(Object db) {
        super(db, VERSION);
        registerDaos();
    }
    /**
     * Each registerDaoClass call adds one DaoConfig to daoConfigMap, keyed by the DAO class.
     * Twelve classes are registered here, and a DAO left off this list has no config for sessions
     * to build it from.
     */
    private void registerDaos() {
        registerDaoClass(DBVersionDao.class);
        registerDaoClass(com.garnonia.zhifu.wallet.activity.db.TradeDao.class);
        registerDaoClass(com.garnonia.zhifu.wallet.activity.db.UserDao.class);
        registerDaoClass(com.garnonia.zhifu.wallet.activity.db.BankCardDao.class);
        registerDaoClass(com.garnonia.zhifu.wallet.activity.db.RosterMemberDao.class);
        registerDaoClass(com.garnonia.zhifu.wallet.activity.db.ChatRecordDao.class);
        registerDaoClass(com.garnonia.zhifu.wallet.activity.db.GroupDao.class);
        registerDaoClass(com.garnonia.zhifu.wallet.activity.db.GroupMemberDao.class);
        registerDaoClass(GroupActivityDao.class);
        registerDaoClass(com.garnonia.zhifu.wallet.activity.db.RecentSessionRecordDao.class);
        registerDaoClass(com.garnonia.zhifu.wallet.activity.db.InviteRecordDao.class);
        registerDaoClass(com.garnonia.zhifu.wallet.activity.db.PublicAccountDao.class);
    }
    public WalletDaoSession newDaoSession()
    {
        // Without a type argument the session uses IdentityScopeType.Session, so an entity loaded
        // twice by key in one session comes back as the same object.
        return new WalletDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public WalletDaoSession newDaoSession(IdentityScopeType type) {
        return new WalletDaoSession(db, type, daoConfigMap);
    }

}
