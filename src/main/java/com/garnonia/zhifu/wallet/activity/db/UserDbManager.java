/*
 * Opens the "wallet_community" database through WalletDbHelper and builds a greenDAO session on
 * it. When the manager is first created, it appends any columns that the classes in daoClasses
 * declare but the stored tables lack. User reads and writes then go through that session's
 * UserDao; the save methods load the existing row first to choose between update and insert.
 * getInstance creates the manager once under a class lock.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import de.greenrobot.dao.Property;

import java.util.Date;
import java.util.List;

/**
 * Process-wide holder of the database and DAO session. All state lives in static fields set by
 * the private constructor; getInstance reopens a closed database and renews daoSession with it.
 */
public class UserDbManager {
	/**
	 * Database file name, opened by WalletDbHelper at schema version 1.
	 */
	private final String dbName = "wallet_community";

	private static WalletDbHelper openHelper;
	private static SQLiteDatabase database;
	private static WalletDaoSession daoSession;
	private static volatile UserDbManager instance = null;

	/**
	 * DAO classes checked by addMissingColumns; each must declare a public static TABLENAME field.
	 */
	private  Class[] daoClasses = {UserDao.class,};

	private UserDbManager() {
		openHelper = new WalletDbHelper(MyApp.getInstance(), dbName, null, 1);
		database = openHelper.getWritableDatabase();
		DaoMaster daoMaster = new DaoMaster(database);
		daoSession = daoMaster.newDaoSession();
		// 检查表是否需要添加新字段
		addMissingColumns();
	}

	/**
	 * 核心代码为单例代码
	 */
    public static UserDbManager getInstance() {
        synchronized (UserDbManager.class) {
			if (instance == null) {
				instance = new UserDbManager();
			} else {
				// If the database was closed, a new writable handle and session replace the static
				// fields. Methods on the returned instance then use them, since they read those
				// fields.
				if (!database.isOpen()) {
					database = openHelper.getWritableDatabase();
					daoSession = new DaoMaster(database).newDaoSession();
				}
			}
        }
        return instance;
    }

	/**
	 * 增加缺失字段
	 */
	private void addMissingColumns() {
		for( int i = 0 ;i < daoClasses.length ; i++ ) {
			Cursor c = null;
			try {
				String tableName = (String) daoClasses[i].getField("TABLENAME").get(null);
				// 检查字段是否缺失
				c = database.query(tableName, null, null, null, null, null, null, "0");
				String[] oldColumns = c.getColumnNames();
				Property[] newColumns = DbSchemaUtil.getProperties(daoClasses[i]);
				// Only the counts are compared: properties at index oldColumns.length and beyond
				// are treated as new. Example: a table with 20 columns and 21 properties gets one
				// ALTER TABLE USER ADD COLUMN NICKNAME, typed by DbSchemaUtil.
				if (newColumns.length > oldColumns.length) {
					// 添加缺失字段
					for (int colIndex = oldColumns.length; colIndex < newColumns.length; ++colIndex) {
						Property prop = newColumns[colIndex];
						StringBuffer sqlBuff = new StringBuffer();
						sqlBuff.append("ALTER TABLE ")
								.append(tableName)
								.append(" ADD COLUMN ")
								.append(prop.columnName)
								.append(" ")
								.append(DbSchemaUtil.getColumnType(prop));
						database.execSQL(sqlBuff.toString());
					}
				}
			} catch (Exception e) {
				// Any failure is logged and the loop goes on to the next DAO class; the finally
				// block closes the cursor either way.
				WalletLogger.logException("db->table version check", e);
			} finally {
				if (c != null && (!c.isClosed())){
					c.close();
				}
			}
		}
	}

	/**
	 * 保存用户信息
	 * @param entity 用户信息实体类
	 */
	public void saveUser(User entity){
        saveUserSync(entity, false);
	}

    /**
     * Synchronized so one call's load and its following write are not interleaved with another
     * save on this manager. With isSyn true, only the basic fields are copied onto the stored row,
     * and the last login time is set to now. With isSyn false, the whole entity is written.
     */
    public synchronized void saveUserSync(User entity,boolean isSyn) {
        // 查询本地库是否存在该用户的记录
        User localUser = loadUser(entity.getUserId());
        boolean isUserExist= localUser == null ? false : true;
        if(isSyn){
            //只要用户基本的信息
            if(!isUserExist){
                localUser = new User();
            }
            localUser.setUserId(entity.getUserId());
            localUser.setPhoneNum(entity.getPhoneNum());
            localUser.setHeadImageUrl(entity.getHeadImageUrl());
            localUser.setRealName(entity.getRealName());
            localUser.setNickname(entity.getNickname());
            localUser.setLastLoginTime(new Date().getTime());
            localUser.setLastActiveTime(entity.getLastActiveTime());
            writeUser(localUser, isUserExist);
        }else{
            writeUser(entity, isUserExist);
        }

    }

    private void writeUser(User entity, boolean isUserExist) {
        UserDao userDao = daoSession.getUserDao();
        if(isUserExist){
            userDao.update(entity);
        }else{
            userDao.insert(entity);
        }
    }

	public User loadUser(String userId){
		UserDao daoUser = daoSession.getUserDao();
		return daoUser.load(userId);
	}

    public User loadLatestUser(){
        UserDao userDao = daoSession.getUserDao();
        // Sorts all users by DATE, newest first, and returns the first one. An empty table yields
        // null.
        List<User> users = userDao.queryBuilder().orderCustom(UserDao.Properties.DATE," DESC ").list();
        if (users != null && !users.isEmpty()) {
            return users.get(0);
        }
        return null;
    }
	
	public void deleteUser(String userId){
		UserDao daoUser = daoSession.getUserDao();
		daoUser.deleteByKey(userId);
	}
}
