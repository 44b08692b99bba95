/*
 * Maps User objects to the USER table for greenDAO, keyed by the user id string instead of a
 * SQLite row id. The static createTableSql and dropTableSql methods build the schema SQL that
 * WalletDbHelper runs. The Properties ordinals, the column order in that SQL, the cursor offsets
 * in readUser and the parameter indices in bindUser (ordinal plus one) must all agree. Each
 * greenDAO override forwards to a helper method. bindUser also fills two timestamps with the
 * current time when they are zero, and writes the NetworkManager cookie into LASTSESSIONID.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.net.NetworkManager;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * USERID is the primary key, so inserting a user id that already exists fails. Saving an existing
 * user has to go through update.
 */
public class UserDao extends AbstractDao<User, String> {

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {

        /**
         * 用户id
         */
        public final static Property USERID = new Property(0, String.class, "userid", true, "USERID");

        /**
         * 手机号
         */
        public final static Property PHONENUM = new Property(1, String.class, "phonenum", false, "PHONENUM");

        /**
         * 账号
         */
        public final static Property ACCOUNT = new Property(2, String.class, "account", false, "ACCOUNT");

        /**
         * 真实姓名
         */
        public final static Property REALNAME = new Property(3, String.class, "realname", false, "REALNAME");

        /**
         * 账户类型
         */
        public final static Property ACCOUNTTYPE = new Property(4, Integer.class, "accounttype", false, "ACCOUNTTYPE");

        /**
         * 账户状态
         */
        public final static Property ACCOUNTSTATUS = new Property(5, Integer.class, "accountstatus", false, "ACCOUNTSTATUS");

        /**
         * 头像摘要
         */
        public final static Property HEADIMAGEDIGEST = new Property(6, String.class, "headimagedigest", false, "HEADIMAGEDIGEST");

        /**
         * 头像图片url
         */
        public final static Property HEADIMAGEURL = new Property(7, String.class, "headimageurl", false, "HEADIMAGEURL");

        /**
         * 图片类型
         */
        public final static Property IMAGETYPE = new Property(8, Integer.class, "imagetype", false, "IMAGETYPE");

        /**
         * 认证级别
         */
        public final static Property AUTHLEVEL = new Property(9, String.class, "authlevel", false, "AUTHLEVEL");

        /**
         * 账户余额
         */
        public final static Property BALANCE = new Property(10, Double.class, "balance", false, "BALANCE");

        /**
         * 账户可用余额
         */
        public final static Property AVAILABLEBALANCE = new Property(11, Double.class, "availablebalance", false, "AVAILABLEBALANCE");

        /**
         * 证件类型
         */
        public final static Property IDCARDTYPE = new Property(12, Integer.class, "idcardtype", false, "IDCARDTYPE");

        /**
         * 证件号码
         */
        public final static Property IDCARDNO = new Property(13, String.class, "idcardno", false, "IDCARDNO");

        /**
         * 0-未设置 1-已设置
         */
        public final static Property HASGESTUREPWD = new Property(14, Integer.class, "hasgesturepwd", false, "HASGESTUREPWD");

        /**
         * 最晚操作的时间
         */
        public final static Property DATE = new Property(15, Long.class, "date", false, "DATE");
        //最近活跃时间
        public final static Property LASTACTIVETIME = new Property(16, Long.class, "lastactivetime", false, "LASTACTIVETIME");

        /**
         * 记录用户的登录状态
         */
        public final static Property LOGINSTATUS = new Property(17, Integer.class, "loginstatus", false, "LOGINSTATUS");

        /**
         * 注册时间
         */
        public final static Property REGISTTIME = new Property(18, String.class, "registtime", false, "REGISTTIME");

        /**
         * 最新会话id
         */
        public final static Property LASTSESSIONID = new Property(19, String.class, "lastsessionid", false, "LASTSESSIONID");

        /**
         * 昵称
         */
        public final static Property NICKNAME = new Property(20, String.class, "nickname", false, "NICKNAME");
    }

    /**
     * UserDbManager reads this field by reflection with getField("TABLENAME") to find the table to
     * patch, so its name and its public static modifiers must stay.
     */
    public static final String TABLENAME = "USER";
	/** Creates the table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // WalletDbHelper calls this with false when the database file is first created.
        db.execSQL(createTableSql(ifNotExists));
    }

    /** Returns the SQL that creates the table. */
    public static String createTableSql(boolean ifNotExists) {
        // Example: ifNotExists true yields "CREATE TABLE IF NOT EXISTS USER (USERID VARCHAR
        // PRIMARY KEY,".
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // New columns must go at the end, after NICKNAME, with the next Property ordinal.
        // UserDbManager.addMissingColumns adds only the properties whose index is at or past the
        // table's current column count.
        return "CREATE TABLE " + constraint + "USER (" + //
                "USERID VARCHAR PRIMARY KEY," + // 0: userid
                "PHONENUM VARCHAR(20)," + // 1: phonenum
                "ACCOUNT VARCHAR," + // 2: account
                "REALNAME VARCHAR," + // 3: realname
                "ACCOUNTTYPE INTEGER," + // 4: accounttype
                "ACCOUNTSTATUS INTEGER," + // 5: accountstatus
                "HEADIMAGEDIGEST TEXT," + // 6: headimagedigest
                "HEADIMAGEURL TEXT," + // 7: headimageurl
                "IMAGETYPE INTEGER," + // 8: imagetype
                "AUTHLEVEL VARCHAR," + // 9: authlevel
                "BALANCE DOUBLE," + // 10: balance
                "AVAILABLEBALANCE DOUBLE," + // 11: availablebalance
                "IDCARDTYPE INTEGER," + // 12: idcardtype
                "IDCARDNO VARCHAR," + // 13: idcardno
                "HASGESTUREPWD INTEGER DEFAULT 0," + // 14: hasgesturepwd
                "DATE INTEGER," + // 15: date
                "LASTACTIVETIME INTEGER," + // 16: lastActiveTime
                "LOGINSTATUS INTEGER DEFAULT 0," + // 17: loginStatus
                "REGISTTIME VARCHAR," + // 18: registTime
                "LASTSESSIONID VARCHAR," + // 19: lastSessionId
                "NICKNAME VARCHAR);"; // 20: nickname
    }

    /** Returns the SQL that drops the underlying database table. */
    public static String dropTableSql(boolean ifExists) {
        // Example: ifExists true yields "DROP TABLE IF EXISTS USER".
        return "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "USER";
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // WalletDbHelper.onUpgrade calls this with true and then recreates the table, so all
        // stored users are lost on a version change.
        db.execSQL(dropTableSql(ifExists));
    }

    @Override
    protected void bindValues(SqlStatement stmt, User entity) {
        bindUser(stmt, entity);
    }

    @Override
    protected String getKey(User entity) {
        return userKey(entity);
    }

    @Override
    protected User readEntity(Cursor cursor, int offset) {
        return readUser(cursor, offset);
    }

    @Override
    protected void readEntity(Cursor cursor, User entity, int offset) {
        readUserInto(cursor, entity, offset);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        return readUserKey(cursor, offset);
    }

    @Override
    protected String updateKeyAfterInsert(User entity, long rowId) {
        return updateUserKey(entity, rowId);
    }

    /**
     * The key is the user id already set on the entity. SQLite's row id is ignored and the entity
     * is left unchanged.
     */
    protected String updateUserKey(User entity, long rowId) {
        return entity.getUserId();
    }

    public UserDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }
    /**
     * A null entity yields a null key.
     */
    protected String userKey(User entity){
        if (entity != null) {
            return entity.getUserId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Builds a new User from columns offset+0 to offset+20. NULL strings become null, and NULL
     * numbers in columns 4 to 12 become 0. Columns 14 to 17 are read with no NULL check.
     */
    protected User readUser(Cursor cursor, int offset) {
        User entity = new User();
        entity.setUserId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPhoneNum(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1)); // phonenum
        entity.setAccount(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2)); // account
        entity.setRealName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3)); // realname
        entity.setAccountType(cursor.isNull(offset + 4) ? 0 : cursor.getInt(offset + 4)); // accounttype
        entity.setAccountStatus(cursor.isNull(offset + 5) ? 0 : cursor.getInt(offset + 5)); // accountstatus
        entity.setHeadImageDigest(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6)); // headimagedigest
        entity.setHeadImageUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7)); // headimageurl
        entity.setImageType(cursor.isNull(offset + 8) ? 0 : cursor.getInt(offset + 8)); // imagetype
        entity.setAuthLevel(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9)); // authlevel
        entity.setBalance(cursor.isNull(offset + 10) ? 0 : cursor.getDouble(offset + 10)); // balance
        entity.setAvailableBalance(cursor.isNull(offset + 11) ? 0 : cursor.getDouble(offset + 11)); // availablebalance
        entity.setIdCardType(cursor.isNull(offset + 12) ? 0 : cursor.getInt(offset + 12)); // idcardtype
        entity.setIdCardNo(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13)); // idcardno
        // Only a stored 1 means a gesture password is set; bindUser writes 1 or 0.
        entity.setHasGesturePwd(cursor.getInt(offset + 14) == 1); // hasgesturepwd
        // The DATE column holds the last login time in milliseconds; UserDbManager.loadLatestUser
        // sorts on it.
        entity.setLastLoginTime(cursor.getLong(offset + 15)); // date
        entity.setLastActiveTime(cursor.getLong(offset + 16));//lastActiveTime
        entity.setLoginStatus(cursor.getInt(offset + 17)); // loginStatus
        // REGISTTIME is read into createTime, matching what bindUser writes at parameter 19.
        entity.setCreateTime(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18)); // registTime
        entity.setLastSessionId(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19)); // lastSessionId
        entity.setNickname(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20)); // nickname
        return entity;
    }

    /**
     * Offset+0 is USERID, the string key; a NULL there yields a null key.
     */
    protected String readUserKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    // Reading into an existing entity is not supported.
    protected void readUserInto(Cursor cursor, User entity, int offset) {
    }

    /**
     * Parameters are 1-based, so column k is parameter k+1. clearBindings resets them all to NULL,
     * so a null string skipped below is stored as NULL. USERID is bound unconditionally, and
     * Android's bindString throws IllegalArgumentException on null, so the entity must carry a
     * user id.
     */
    protected void bindUser(SqlStatement stmt, User entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getUserId());

        String phonenum = entity.getPhoneNum();
        if (phonenum != null) {
            stmt.bindString(2, phonenum);
        }

        String account = entity.getAccount();
        if (account != null) {
            stmt.bindString(3, account);
        }

        String realName = entity.getRealName();
        if (realName != null) {
            stmt.bindString(4, realName);
        }
        stmt.bindLong(5, entity.getAccountType());
        stmt.bindLong(6, entity.getAccountStatus());

        String headImageDigest = entity.getHeadImageDigest();
        if (headImageDigest != null) {
            stmt.bindString(7, headImageDigest);
        }

        String headImageUrl = entity.getHeadImageUrl();
        if (headImageUrl != null) {
            stmt.bindString(8, headImageUrl);
        }
        stmt.bindLong(9, entity.getImageType());

        String authLevel = entity.getAuthLevel();
        if (authLevel != null) {
            stmt.bindString(10, authLevel);
        }

        stmt.bindDouble(11, entity.getBalance());
        stmt.bindDouble(12, entity.getAvailableBalance());
        stmt.bindLong(13, entity.getIdCardType());

        String idCardNo = entity.getIdCardNo();
        if (idCardNo != null) {
            stmt.bindString(14, idCardNo);
        }
        stmt.bindLong(15, entity.isHasGesturePwd() ? 1 : 0);

        // A last login time of 0 is replaced by the current time in milliseconds, so this path
        // never stores 0 in DATE. For example, a user saved with 0 gets the save time as its login
        // time.
        if (entity.getLastLoginTime() == 0) {
            stmt.bindLong(16, new Date().getTime());
        } else {
            stmt.bindLong(16, entity.getLastLoginTime());
        }
        // The same rule applies to LASTACTIVETIME: 0 becomes the current time.
        if (entity.getLastActiveTime() == 0) {
            stmt.bindLong(17, new Date().getTime());
        } else {
            stmt.bindLong(17, entity.getLastActiveTime());
        }
        stmt.bindLong(18, entity.getLoginStatus());

        String registTime = entity.getCreateTime();
        if (registTime != null) {
            stmt.bindString(19, entity.getCreateTime());
        }

        // LASTSESSIONID comes from the current NetworkManager cookie, not from the entity. A null
        // or empty cookie leaves the column NULL, so an update made then clears the stored value.
        if (!TextUtils.isEmpty(NetworkManager.getInstance().getCookie())) {
            stmt.bindString(20, NetworkManager.getInstance().getCookie());
        }

        // NICKNAME is parameter 21, the last column.
        String nickName = entity.getNickname();
        if (nickName != null) {
            stmt.bindString(21, nickName);
        }
    }
    
}
