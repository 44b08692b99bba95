/*
 * Keeps one process-wide encrypted database, opened for one user at a time, in static fields
 * guarded by a lock. open and openKeepExisting both go through doOpen, which creates the instance
 * on the first call. The constructor derives the file from the user id, opens it with the password
 * through sqlite3sec.reopen, and on success creates and extends the tables in upgradeTables, which
 * also builds the greenDAO session. The data methods rely on that session and the shared status,
 * so they need a successful open first. close releases everything so that a later open can build a
 * new instance.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.FileNames;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 加密的数据库操作帮助类<br>
 * 加密的数据库文件会随userId和pwd不同，需要通过open(userId, pwd, type)方法来创建和打开DB
 */
public class SecureDbHelper {

	/**
	 * Replaced by each construction and shared by every instance method; it stays null after a
	 * failed open.
	 */
	private static sqlite3sec database;
	// 0：打开成功；-3：未打开
	private static volatile int status = sqlite3sec.SQLITE_NO_OPEN;
	/**
	 * Read by getInstance without taking the lock. The volatile modifier makes a write by doOpen
	 * or close visible to other threads.
	 */
	private static volatile SecureDbHelper instance;
	/**
	 * Only doOpen and close take this lock; the instance methods run without it.
	 */
	private static ReentrantLock lock = new ReentrantLock();

	/**
	 * Set only by upgradeTables, which runs only after a successful reopen, and cleared by close.
	 */
	private static WalletDaoSession daoSession;
	/**
	 * Each class must expose a static TABLENAME field, because upgradeTables reads it by
	 * reflection.
	 */
	private Class<?>[] daoTables = new Class<?>[] { UserDao.class, TradeDao.class, BankCardDao.class };

	private SecureDbHelper(String userId, String pwd, int type, boolean enableDelete) {
		String file_suffix = FileNames.toSafeFileName(userId);
		String dbFile = MyApp.getInstance().getFilesDir() + File.separator + "wallet_sec_" + file_suffix;
		File dbfile = new File(dbFile);
		// Checked before opening, since opening can create the file. It decides whether a failed
		// file may be deleted.
		boolean exists = dbfile.exists();
		database = new sqlite3sec(dbFile, 6, null, null, 0);
		status = database.reopen(pwd.getBytes(), type);
		if (status == sqlite3sec.SQLITE_OK) {
			upgradeTables();
		} else {
			// 打开失败时，仅在允许删除且文件已存在的情况下删除并重建数据库
			database.close();
			database = null;
			// When the file is new or deletion is not allowed, database stays null and status
			// keeps the failure code.
			if (!exists || !enableDelete) {
				return;
			}
			dbfile.delete();
			// Deleting the file also removes this user's record from UserDbManager.
			UserDbManager.getInstance().deleteUser(userId);
			database = new sqlite3sec(dbFile, 6, null, null, 0);
			status = database.reopen(pwd.getBytes(), type);
			if (status == sqlite3sec.SQLITE_OK) {
				upgradeTables();
			}
		}
	}

	/**
	 * 获取数据库状态
	 * 
	 * @return 状态码，0 表示成功
	 */
	public static int getStatus() {
		return status;
	}

	/**
	 * 初始化功能：</br>
	 * 1.找到对应的数据库，没有的话就创建新的加密数据库</br>
	 * 2.设置加密数据库密码</br>
	 * 3.对数据库内的表进行升级操作</br>
	 * 
	 * @param userId
	 *            用户id
	 * @param pwd
	 *            数据库密码
	 * @param type
	 *            数据库密码类型
	 * @return 状态码，0 表示成功
	 */
	public static int open(String userId, String pwd, int type) {
		return doOpen(userId, pwd, type, true);
	}
	
	/**
	 * 初始化功能，与open相同，但打开失败时不删除已有的数据库</br>
	 * 
	 * @param userId
	 * @param pwd
	 * @param type
	 * @return 状态码，0 表示成功
	 */
	public static int openKeepExisting(String userId, String pwd, int type) {
		return doOpen(userId, pwd, type, false);
	}

	private static int doOpen(String userId, String pwd, int type, boolean autoDelete) {
		if (TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("UserId can not be null!");
		}
		if (TextUtils.isEmpty(pwd)) {
			throw new IllegalArgumentException("Password can not be null!");
		}
		lock.lock();
		try {
			// An existing instance keeps its own file, so userId is not used on this path. The
			// password is retried only while the status is not-open; any other status, including
			// success, is returned as it is.
			if (instance != null) {// 已有instance，未打开时重新设置密码
				if (status == sqlite3sec.SQLITE_NO_OPEN) {
					status = database.reopen(pwd.getBytes(), type);
				}
			} else {// 创建instance
				instance = new SecureDbHelper(userId, pwd, type, autoDelete);
				if (status != sqlite3sec.SQLITE_OK) {
					// A failed construction is dropped so the next call starts over from the
					// constructor.
					instance = null;
				}
			}
			return status;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Null before a successful open and after close.
	 */
	public static SecureDbHelper getInstance() {
		return instance;
	}

	/**
	 * For each table, a query limited to "0" rows reads the current column names without any data.
	 * If the DAO has more properties than the table has columns, the surplus properties are added
	 * by position. For example, 5 columns and 7 properties add properties[5] and properties[6], so
	 * new properties must come after the existing ones. A failure on one table is logged and the
	 * loop goes on to the next.
	 */
	private void upgradeTables() {
		DaoMaster daoMaster = new DaoMaster(database);
		daoSession = daoMaster.newDaoSession();
		// The tables must exist before the loop below queries them.
		createTables();
		for (int i = 0; i < daoTables.length; i++) {
			Cursor cursor = null;
			try {
				String tableName = (String) daoTables[i].getField("TABLENAME").get(null);
				cursor = database.query(tableName, null, null, null, null, null, null, "0");
				String[] columnNames = cursor.getColumnNames();
				Property[] properties = DbSchemaUtil.getProperties(daoTables[i]);
				if (properties.length > columnNames.length) {
					for (int j = columnNames.length; j < properties.length; j++) {
						StringBuffer buffer = new StringBuffer();
						buffer.append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ")
								.append(properties[j].columnName).append(" ")
								.append(DbSchemaUtil.getColumnType(properties[j]));
						database.rawQuery(buffer.toString());
					}
				}
			} catch (Exception e) {
				// 升级失败，有可能出错的地方
				WalletLogger.logException("secdb->table version check", e);
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
	}

	private void createTables() {
		database.rawQueryArgs(UserDao.createTableSql(true), (Object[]) null);
		database.rawQueryArgs(TradeDao.createTableSql(true), (Object[]) null);
		database.rawQueryArgs(BankCardDao.createTableSql(true), (Object[]) null);
	}

	/**
	 * 修改密码
	 * 
	 * @param newPwd
	 *            - 新密码
	 * @param newType
	 *            - 密码类型
	 * @param registTime
	 *            - 新密码失败时改用的密码，为null时不重试
	 * @return 状态码，0 表示成功
	 */
	public int changePassword(String newPwd, int newType, String registTime) {
		// An already open database returns success without trying newPwd. A failure other than
		// not-open closes the database before the fallback attempt, which opens it with registTime
		// as an ET_TIME key.
		if (database != null) {
			if (status == sqlite3sec.SQLITE_OK) {
				return status;
			}
			status = database.reopen(newPwd.getBytes(), newType);
			if (status != sqlite3sec.SQLITE_OK) {
				if (status != sqlite3sec.SQLITE_NO_OPEN) {
					database.close();
				}
				if (registTime != null) {
					status = database.reopen(registTime.getBytes(), sqlite3sec.ET_TIME);
				}
			}
		}
		return status;
	}

	/**
	 * Takes the same lock as doOpen. After this call getInstance returns null; status becomes
	 * not-open only if a database was set.
	 */
	public static void close() {
		lock.lock();
		try {
			if (database != null) {
				database.close();
				status = sqlite3sec.SQLITE_NO_OPEN;
			}
			if (daoSession != null) {
				daoSession.clearIdentityScopes();
				daoSession = null;
			}
			instance = null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 更换密码
	 * 
	 * @param key
	 *            - 密码
	 * @param type
	 *            - 密码类型
	 * @return 状态码，0 表示成功
	 */
	public int rekey(String key, int type) {
		// The key changes only while the database is open; otherwise the current status code is
		// returned unchanged.
		return status == sqlite3sec.SQLITE_OK ? database.rekey(key.getBytes(), type) : status;
	}
	
	/**
	 * 验证密码</br>
	 * 
	 * @param key
	 * @param type
	 * @return 状态码，0 表示成功
	 */
	public int verifyKey(String key, int type) {
		// Checks the key only while the database is open; otherwise the current status code is
		// returned.
		return status == sqlite3sec.SQLITE_OK ? database.key(key.getBytes(), type) : status;
	}

	/**
	 * 保存用户信息
	 * 
	 * @param entity
	 *            - 用户信息
	 */
	public void saveUser(User entity) {
		// Does not check status, so daoSession must already be set. The user is written to this
		// database and then also saved through UserDbManager.
		UserDao userDao = daoSession.getUserDao();
		userDao.insertOrReplace(entity);
		UserDbManager.getInstance().saveUserSync(entity, true);
	}

	/**
	 * 更新用户的session
	 * 
	 * @param userId
	 *            - 用户id
	 * @param sessionid
	 *            - session id
	 */
	public void updateSessionId(String userId, String sessionid) {
		// Quietly does nothing when the database is not open, when the id is empty, or when no
		// user with that id is stored.
		if (status != sqlite3sec.SQLITE_OK || TextUtils.isEmpty(userId)) {
			return;
		}
		User user = loadUser(userId);
		if (user != null) {
			user.setLastSessionId(sessionid);
			UserDao userDao = daoSession.getUserDao();
			userDao.update(user);
		}
	}

	/**
	 * 查询用户信息
	 * 
	 * @param userId
	 *            - 用户id
	 * @return 用户信息对象
	 * @see User
	 */
	public User loadUser(String userId) {
		UserDao dao = daoSession.getUserDao();
		return dao.load(userId);
	}

	/**
	 * 保存交易信息
	 * 
	 * @param entity
	 *            - {@link TradeInfo}
	 */
	public void saveTrade(TradeInfo entity) {
		TradeDao tradeDao = daoSession.getTradeDao();
		// 数据库中已经有了，待更新
		if (entity.getTradeRecordId() > -1) {
			tradeDao.update(entity);
		} else {// 否则，再次查询
			String tid = entity.getTradeId();
			if (tid == null) {
				tid = entity.getClientPaymentId();
			}
			TradeInfo oldEntity = loadTrade(tid);
			// 如果存在，更新
			if (oldEntity != null) {
				entity.setTradeRecordId(oldEntity.getTradeRecordId());
				tradeDao.update(entity);
			} else {
				tradeDao.insertOrReplace(entity);
			}
		}
	}

	/**
	 * 根据交易id查询
	 * 
	 * @param id
	 *            - 交易id
	 * @return {@link TradeInfo}
	 */
	public TradeInfo loadTrade(String id) {
		TradeDao tradeDao = daoSession.getTradeDao();
		// The id is matched against either the TID or the PAYMENTID column. greenDAO's unique()
		// returns null when nothing matches and throws when more than one row does.
		return tradeDao.queryBuilder()
				.whereOr(TradeDao.Properties.TID.eq(id), TradeDao.Properties.PAYMENTID.eq(id)).unique();
	}

	/**
	 * 查询交易信息
	 * 
	 * @param direction
	 *            交易方向
	 * @param offset
	 *            偏移量
	 * @param limit
	 *            每次查询数量
	 * @return 交易信息对象列表
	 * @see TradeInfo
	 */
	public List<TradeInfo> queryTrades(int direction, int offset, int limit) {
		TradeDao tradeDao = daoSession.getTradeDao();
		QueryBuilder<TradeInfo> qb = tradeDao.queryBuilder();
		// A row is returned if its scene is between 100 and 200 inclusive and its direction
		// matches, or if its type is one of the two codes whatever its direction. Rows come newest
		// first, paged by offset and limit.
		WhereCondition stageCondition = qb.and(TradeDao.Properties.PAYMENTSENCE.ge(100),
				TradeDao.Properties.PAYMENTSENCE.le(200), TradeDao.Properties.DIRECTION.eq(direction));
		WhereCondition storeCondition = qb.or(TradeDao.Properties.TYPE.eq("60100050010000"),
				TradeDao.Properties.TYPE.eq("60200020030000"));
		return qb.whereOr(stageCondition, storeCondition)
				.orderCustom(TradeDao.Properties.CREATEDATE, " DESC ").offset(offset).limit(limit).list();
	}
	
	public List<TradeInfo> listRecentTrades(int rownum) {
		TradeDao dao = daoSession.getTradeDao();
		List<TradeInfo> records = new ArrayList<TradeInfo>();
		// Groups by target id, orders by creation date newest first and keeps at most rownum rows.
		// readTrade starts at offset 0 because all DAO columns are selected in DAO order.
		Cursor cursor = database.query("TRADE_RECORD_V2", dao.getAllColumns(), null, null,
				TradeDao.Properties.TARGETID.columnName, null, TradeDao.Properties.CREATEDATE.columnName + " DESC ",
				String.valueOf(rownum));
		try {
			if (cursor.moveToFirst()) {
				do {
					records.add(dao.readTrade(cursor, 0));
				} while (cursor.moveToNext());
			}
		} finally {
			// Runs even when reading a row throws, so the cursor is always released.
			cursor.close();
		}
		return records;
	}

}
