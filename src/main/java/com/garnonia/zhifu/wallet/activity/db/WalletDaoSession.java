/*
 * Builds the wallet database's greenDAO data access objects over one connection. The constructor
 * takes the shared config map and clones the entry for each of the twelve DAO classes, so this
 * session gets its own identity scope of the requested type. It then builds each DAO on its clone
 * with this session as owner and registers each DAO under its entity class. The cloned configs
 * stay in fields so that clearIdentityScopes can empty every entity cache later, and ten of the
 * DAOs are handed out through getters.
 */
package com.garnonia.zhifu.wallet.activity.db;

import com.garnonia.zhifu.wallet.activity.bean.AccountInfo2;
import com.garnonia.zhifu.wallet.activity.bean.ActivityInfo;
import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.DaoTableInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.bean.InviteInfo;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per wallet table, each with its own cloned config and identity scope.
 */
public class WalletDaoSession extends AbstractDaoSession {

    /**
     * Each config field holds the cloned config its DAO was built on, kept so clearIdentityScopes
     * can reach the identity scope that DAO caches entities in.
     */
    private final DaoConfig dbVersionDaoConfig;
    private final DBVersionDao dbVersionDao;

    private final DaoConfig tradeDaoConfig;
    private final TradeDao tradeDao;

    private final DaoConfig userDaoConfig;
    private final UserDao userDao;

    private final DaoConfig bankCardDaoConfig;
    private final BankCardDao bankCardDao;

    private final DaoConfig rosterMemberDaoConfig;
    private final RosterMemberDao rosterMemberDao;

    private final DaoConfig chatRecordDaoConfig;
    private final ChatRecordDao chatRecordDao;

    private final DaoConfig groupDaoConfig;
    private final GroupDao groupDao;

    private final DaoConfig groupMemberDaoConfig;
    private final GroupMemberDao groupMemberDao;

    private final DaoConfig groupActivityDaoConfig;
    private final GroupActivityDao groupActivityDao;

    private final DaoConfig recentSessionRecordDaoConfig;
    private final RecentSessionRecordDao recentSessionRecordDao;

    private final DaoConfig inviteRecordDaoConfig;
    private final InviteRecordDao inviteRecordDao;

    private final DaoConfig publicAccountDaoConfig;
    private final PublicAccountDao publicAccountDao;

    /**
     * daoConfigMap must hold a config for every one of the twelve DAO classes read below; a
     * missing entry makes get return null and the clone call then throws a NullPointerException.
     */
    public WalletDaoSession(Object db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the map's config unchanged, so several sessions built from the same map
        // each keep a separate identity scope; initIdentityScope then sets up that scope with the
        // given type.
        dbVersionDaoConfig = daoConfigMap.get(DBVersionDao.class).clone();
        dbVersionDaoConfig.initIdentityScope(type);

        tradeDaoConfig = daoConfigMap.get(TradeDao.class).clone();
        tradeDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        bankCardDaoConfig = daoConfigMap.get(BankCardDao.class).clone();
        bankCardDaoConfig.initIdentityScope(type);

        rosterMemberDaoConfig = daoConfigMap.get(RosterMemberDao.class).clone();
        rosterMemberDaoConfig.initIdentityScope(type);

        chatRecordDaoConfig = daoConfigMap.get(ChatRecordDao.class).clone();
        chatRecordDaoConfig.initIdentityScope(type);

        groupDaoConfig = daoConfigMap.get(GroupDao.class).clone();
        groupDaoConfig.initIdentityScope(type);

        groupMemberDaoConfig = daoConfigMap.get(GroupMemberDao.class).clone();
        groupMemberDaoConfig.initIdentityScope(type);

        groupActivityDaoConfig = daoConfigMap.get(GroupActivityDao.class).clone();
        groupActivityDaoConfig.initIdentityScope(type);

        recentSessionRecordDaoConfig = daoConfigMap.get(RecentSessionRecordDao.class).clone();
        recentSessionRecordDaoConfig.initIdentityScope(type);

        inviteRecordDaoConfig = daoConfigMap.get(InviteRecordDao.class).clone();
        inviteRecordDaoConfig.initIdentityScope(type);

        publicAccountDaoConfig = daoConfigMap.get(PublicAccountDao.class).clone();
        publicAccountDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config is cloned and scoped, since each DAO receives
        // its config at construction; passing this ties each DAO to this session.
        dbVersionDao = new DBVersionDao(dbVersionDaoConfig, this);
        tradeDao = new TradeDao(tradeDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        bankCardDao = new BankCardDao(bankCardDaoConfig, this);
        rosterMemberDao = new RosterMemberDao(rosterMemberDaoConfig, this);
        chatRecordDao = new ChatRecordDao(chatRecordDaoConfig, this);
        groupDao = new GroupDao(groupDaoConfig, this);
        groupMemberDao = new GroupMemberDao(groupMemberDaoConfig, this);
        groupActivityDao = new GroupActivityDao(groupActivityDaoConfig, this);
        recentSessionRecordDao = new RecentSessionRecordDao(recentSessionRecordDaoConfig, this);
        inviteRecordDao = new InviteRecordDao(inviteRecordDaoConfig, this);
        publicAccountDao = new PublicAccountDao(publicAccountDaoConfig, this);

        // registerDao maps an entity class to its DAO so the base session's generic entity methods
        // can find the DAO from an object's class; UserProfile goes through the roster member DAO
        // and ActivityInfo through the group activity DAO, so lookups go by these entity classes
        // rather than by DAO names.
        registerDao(DaoTableInfo.class, dbVersionDao);
        registerDao(TradeInfo.class, tradeDao);
        registerDao(User.class, userDao);
        registerDao(BankCardInfo.class, bankCardDao);
        registerDao(UserProfile.class, rosterMemberDao);
        registerDao(ChatRecord.class, chatRecordDao);
        registerDao(GroupInfo.class, groupDao);
        registerDao(GroupMemberInfo.class, groupMemberDao);
        registerDao(ActivityInfo.class, groupActivityDao);
        registerDao(RecentSession.class, recentSessionRecordDao);
        registerDao(InviteInfo.class, inviteRecordDao);
        registerDao(AccountInfo2.class, publicAccountDao);
    }
    
    /**
     * Empties the cached entities of all twelve DAOs so later loads build objects from the
     * database rather than returning ones held from before; stored rows are not touched.
     */
    public void clearIdentityScopes() {
        dbVersionDaoConfig.getIdentityScope().clear();
        tradeDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        bankCardDaoConfig.getIdentityScope().clear();
        rosterMemberDaoConfig.getIdentityScope().clear();
        chatRecordDaoConfig.getIdentityScope().clear();
        groupDaoConfig.getIdentityScope().clear();
        groupMemberDaoConfig.getIdentityScope().clear();
        groupActivityDaoConfig.getIdentityScope().clear();
        recentSessionRecordDaoConfig.getIdentityScope().clear();
        inviteRecordDaoConfig.getIdentityScope().clear();
        publicAccountDaoConfig.getIdentityScope().clear();
    }

    public TradeDao getTradeDao() {
        return tradeDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public RosterMemberDao getRosterMemberDao() {
        return rosterMemberDao;
    }

    public ChatRecordDao getChatRecordDao() {
        return chatRecordDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }

    public GroupActivityDao getGroupActivityDao() {
        return groupActivityDao;
    }

    public RecentSessionRecordDao getRecentSessionRecordDao() {
        return recentSessionRecordDao;
    }

    public InviteRecordDao getInviteRecordDao() {
        return inviteRecordDao;
    }

    public PublicAccountDao getPublicAccountDao() {
        return publicAccountDao;
    }
}
