/*
 * Manages one encrypted wallet database per user and wraps its greenDAO DAOs in plain save, load
 * and delete calls. open derives the file name from the user id and opens the file with the
 * password bytes as key. If the key is rejected, the old file is moved aside and a new one is
 * started. Once a key is accepted, missing tables are created and columns that entity classes
 * gained are added. The connection, DAO session, instance and result code are static and shared,
 * and open and close change them under one lock; every data method goes through the static
 * daoSession, so it needs an open that returned SQLITE_OK.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.garnonia.zhifu.wallet.activity.bean.AccountInfo2;
import com.garnonia.zhifu.wallet.activity.bean.ActivityInfo;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.bean.InviteInfo;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.FileNames;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class WalletDbManager {
	
	private static volatile WalletDbManager instance;
	
	//-3 while no database is open, 0 once the key was accepted
	private static volatile int initResult=sqlite3sec.SQLITE_NO_OPEN;
	/**
	 * Taken by open and close so the static connection, session and instance change together;
	 * getInstance and the data methods do not take it.
	 */
	private static ReentrantLock lock=new ReentrantLock();
	
	private static sqlite3sec database;
	private static WalletDaoSession daoSession;
	
	/**
	 * DAO classes whose tables get the added-column check in checkTableVersions; each needs a
	 * public static TABLENAME field, since it is read by reflection. The version and public
	 * account tables are created but not listed, so they are never extended.
	 */
	private Class[] tableClasses=new Class[]{
			RosterMemberDao.class,
			ChatRecordDao.class,
			GroupDao.class,
			GroupMemberDao.class,
			GroupActivityDao.class,
			RecentSessionRecordDao.class,
			InviteRecordDao.class
	};
	
	private WalletDbManager(String userId,String password){
		// Each user id gets its own file in the app's files directory, named wallet_ followed by
		// the converted id.
		String dbName="wallet_"+FileNames.toSafeFileName(userId);
		String dbFileName=MyApp.getInstance().getFilesDir()+File.separator+dbName;
		File dbFile=new File(dbFileName);
		boolean dbFileExists=dbFile.exists();
		database=new sqlite3sec(dbFileName,6,null,null,0);
		initResult=database.reopen(password.getBytes(), sqlite3sec.ET_TIME);
		if(initResult==sqlite3sec.SQLITE_OK){
			checkTableVersions(dbFileExists);
		}else{
			//the existing file can not be opened with this key: move it aside and start a new database
			database.close();
			database=null;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The rejected file keeps its path plus an underscore and the current time in
			// yyyy-MM-dd HH:mm:ss form, so a new empty database can take the original path.
			dbFile.renameTo(new File(dbFileName+"_"+format.format(new Date())));
			database=new sqlite3sec(dbFileName,6,null,null,0);
			initResult=database.reopen(password.getBytes(), sqlite3sec.ET_TIME);
			// If this second open also fails, initResult keeps the error and no DAO session is
			// built here, yet the constructor still completes and open stores the instance.
			if(initResult==sqlite3sec.SQLITE_OK){
				checkTableVersions(false);
			}
		}		
	}
	public static int getInitResult(){
		return initResult;
	}	
	/**
	 * Returns the open result code. An existing instance whose key was accepted is kept as it is,
	 * and userId is not compared with it. One whose key was rejected gets one more reopen with
	 * this password before the manager is rebuilt, and rebuilding can rename the file aside.
	 */
	public static int open(String userId,String password){
		if(TextUtils.isEmpty(userId)){
			throw new IllegalArgumentException("UserId can not be null!");
		}
		if(TextUtils.isEmpty(password)){
			throw new IllegalArgumentException("Password can not be null!");
		}
		lock.lock();
		try{
			if(instance!=null){
				if(initResult!=sqlite3sec.SQLITE_OK){
					initResult=database.reopen(password.getBytes(), sqlite3sec.ET_TIME);
				}
				if(initResult!=sqlite3sec.SQLITE_OK){
					// The old connection is closed before the constructor replaces the static
					// database, so the file is not left open on a second handle.
					database.close();
					instance=new WalletDbManager(userId,password);
				}
			}else{
				instance=new WalletDbManager(userId,password);
			}
			return initResult;
		}finally{
			lock.unlock();
		}
	}
	/**
	 * Opens on first use with the logged-in user's id and create time as the password; with no
	 * logged-in user it returns null. The returned manager can hold a failed open, so callers can
	 * check getInitResult.
	 */
	public static WalletDbManager getInstance(){
		if(instance==null){
			User loggedInUser=AppState.getInstance().getLoggedInUser();
			if(loggedInUser!=null){
				open(loggedInUser.getUserId(),loggedInUser.getCreateTime());
			}
		}
		return instance;
	}
	/**
	 * Closes the connection, marks the result as not open, clears the cached entities and drops
	 * the session and instance, so the next getInstance opens again.
	 */
	public static void close(){
		lock.lock();
		try{
			if(database!=null){
				database.close();
				initResult=sqlite3sec.SQLITE_NO_OPEN;
			}
			if(daoSession!=null){
				daoSession.clearIdentityScopes();
				daoSession=null;
			}
            instance=null;
        }finally{
            lock.unlock();
        }
	}
	/**
	 * Builds a fresh DAO session on the open connection, creates the tables, then compares each
	 * listed table's current columns with its entity's properties.
	 */
	private void checkTableVersions(boolean databaseFileExists){
		DaoMaster daoMaster=new DaoMaster(database);
		daoSession=daoMaster.newDaoSession();
		//execute create or update table procedures
		createTables();
		for(int i=0;i<tableClasses.length;i++){
			Cursor cursor=null;
			try{
				String tableName=(String)tableClasses[i].getField("TABLENAME").get(null);
				// A limit of "0" returns no rows but the cursor still carries the table's column
				// names.
				cursor=database.query(tableName, null, null, null, null, null, null, "0");
				String[] oldColumns=cursor.getColumnNames();
				Property[] newColumns=DbSchemaUtil.getProperties(tableClasses[i]);
				// Columns are matched by count only, so properties past the existing count are
				// taken as new and added in order: a table with 5 columns and an entity with 7
				// properties gets ADD COLUMN for properties 5 and 6. This holds only while new
				// properties are appended at the end.
				if(newColumns.length>oldColumns.length){
					for(int j=oldColumns.length;j<newColumns.length;j++){
						StringBuffer sb=new StringBuffer();
						sb.append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ")
						.append(newColumns[j].columnName).append(" ")
						.append(DbSchemaUtil.getColumnType(newColumns[j]));
						database.rawQuery(sb.toString());
					}
				}
			}catch(Exception e){
				// A failure on one table is logged and the loop moves on to the next table; the
				// finally block closes the cursor either way.
				WalletLogger.logException("db->table version check", e);
			}finally{
				if(cursor!=null&&!cursor.isClosed()){
					cursor.close();
				}
			}
		}
	}
	/**
	 * Runs on every accepted open, for new and existing files alike; the trade, user and bank card
	 * DAOs have no create statement here.
	 */
	private void createTables(){
		database.rawQueryArgs(DBVersionDao.createTableSql(true), (Object[]) null);
		database.rawQueryArgs(RosterMemberDao.createTableSql(true), (Object[]) null);
		database.rawQueryArgs(ChatRecordDao.createTableSql(true), (Object[]) null);
		database.rawQueryArgs(GroupDao.createTableSql(true), (Object[]) null);
		database.rawQueryArgs(GroupMemberDao.createTableSql(true), (Object[]) null);
		database.rawQueryArgs(GroupActivityDao.createTableSql(true), (Object[]) null);
		database.rawQueryArgs(RecentSessionRecordDao.createTableSql(true), (Object[]) null);
		database.rawQueryArgs(InviteRecordDao.createTableSql(true), (Object[]) null);
		database.rawQueryArgs(PublicAccountDao.createTableSql(true), (Object[]) null);
	}
	
	//******************************************Roster Members Dao Actions******************************//
	public void saveRosterMembers(List<UserProfile> entities){
		// Writes the whole list in one transaction, replacing rows that have the same key.
		RosterMemberDao dao=daoSession.getRosterMemberDao();
		dao.insertOrReplaceInTx(entities);
	}
	public List<UserProfile> loadRosterMembers(){
		RosterMemberDao dao=daoSession.getRosterMemberDao();
		return dao.loadAll();
	}
	public void clearRosterMembers(){
		RosterMemberDao dao=daoSession.getRosterMemberDao();
		dao.deleteAll();
	}
	
	//******************************************Chat Record Dao Actions******************************//
	public void saveChatRecord(ChatRecord entity){
		ChatRecordDao dao=daoSession.getChatRecordDao();
		// A row id above -1 marks a stored record, which is updated in place; -1 or below means
		// new, and the row goes in through insertOrReplace.
		if(entity.getRowId()>-1){
			dao.update(entity);
		}else{
			dao.insertOrReplace(entity);
		}
	}
	public ChatRecord getChatRecord(Long id){
		ChatRecordDao dao=daoSession.getChatRecordDao();
		return dao.load(id);
	}
	/**
	 * Returns at most limit messages sent from or to targetJid, skipping those whose local status
	 * equals excludedStatus, newest id first; callers always get a list, never null.
	 */
	public List<ChatRecord> queryChatRecords(String targetJid,int excludedStatus,int limit){
		ChatRecordDao dao=daoSession.getChatRecordDao();
		List<ChatRecord> chatRecords = dao.queryBuilder()
				.whereOr(ChatRecordDao.Properties.MSGFROM.eq(targetJid), ChatRecordDao.Properties.MSGTO.eq(targetJid))
				.where(ChatRecordDao.Properties.LOCALSTATUS.notEq(excludedStatus))
				.orderCustom(ChatRecordDao.Properties.ID, " DESC ")
				.limit(limit).list();
		return chatRecords==null?new ArrayList<ChatRecord>(0):chatRecords;
	}
	/**
	 * The varargs types are boxed into a list for the IN clause: types 1 and 3 with limit 50 give
	 * up to 50 records of either type, newest first.
	 */
	public List<ChatRecord> queryChatRecordsByType(String targetJid,int limit,int... contentType){
		ChatRecordDao dao=daoSession.getChatRecordDao();
		List<Integer> types=new ArrayList<Integer>(contentType.length);
		for(int i:contentType){
			types.add(i);			
		}
		QueryBuilder<ChatRecord> query = dao.queryBuilder();
		// A null jid (ChatRecordChecker) takes the records of every peer.
		if (targetJid != null) {
			query.whereOr(ChatRecordDao.Properties.MSGFROM.eq(targetJid), ChatRecordDao.Properties.MSGTO.eq(targetJid));
		}
		List<ChatRecord> chatRecords = query
				.where(ChatRecordDao.Properties.CONTENTTYPE.in(types.toArray()))
				.orderCustom(ChatRecordDao.Properties.ID, " DESC ")
				.limit(limit).list();
		return chatRecords==null?new ArrayList<ChatRecord>(0):chatRecords;
	}
	public List<ChatRecord> queryChatRecordsByMsgId(String msgid){
		ChatRecordDao dao=daoSession.getChatRecordDao();
		List<ChatRecord> chatRecords = dao.queryBuilder()
				.where(ChatRecordDao.Properties.MSGID.eq(msgid))
				.orderCustom(ChatRecordDao.Properties.ID, " DESC ")
				.list();
		return chatRecords==null?new ArrayList<ChatRecord>(0):chatRecords;
	}
	/**
	 * Same filter and order as queryChatRecords, one page at a time: startNum 20 with pageSize 20
	 * skips the newest 20 and returns records 21 to 40.
	 */
	public List<ChatRecord> queryChatRecordsPage(String targetJid,int startNum,int pageSize,int excludedStatus){
		ChatRecordDao dao=daoSession.getChatRecordDao();
		List<ChatRecord> chatRecords = dao.queryBuilder()
				.whereOr(ChatRecordDao.Properties.MSGFROM.eq(targetJid), ChatRecordDao.Properties.MSGTO.eq(targetJid))
				.where(ChatRecordDao.Properties.LOCALSTATUS.notEq(excludedStatus))
				.orderCustom(ChatRecordDao.Properties.ID, " DESC ")
				.offset(startNum).limit(pageSize).list();
		return chatRecords==null?new ArrayList<ChatRecord>(0):chatRecords;
	}
	
	//******************************************Groups Dao Actions******************************//
	public GroupInfo getGroup(String groupId){
		GroupDao dao=daoSession.getGroupDao();
		return dao.load(groupId);
	}
	public List<GroupInfo> loadGroups(){
		GroupDao dao=daoSession.getGroupDao();
		return dao.loadAll();
	}
	public void saveGroup(GroupInfo entity){
		GroupDao dao=daoSession.getGroupDao();
		dao.insertOrReplace(entity);
	}
	public void saveGroups(List<GroupInfo> entities){
		GroupDao dao=daoSession.getGroupDao();
		dao.insertOrReplaceInTx(entities);
	}
	public void deleteGroup(GroupInfo entity){
		GroupDao dao=daoSession.getGroupDao();
		dao.delete(entity);
	}
	public void clearGroups(){
		GroupDao dao=daoSession.getGroupDao();
		dao.deleteAll();
	}
	
	//**************************************Group Members Dao Actions******************************//
	public void saveGroupMembers(String groupId,List<GroupMemberInfo> entities){
		GroupMemberDao dao=daoSession.getGroupMemberDao();
		dao.setGroupId(groupId);
		dao.insertOrReplaceInTx(entities);
	}
	public List<GroupMemberInfo> getGroupMembers(String groupId){
		GroupMemberDao dao=daoSession.getGroupMemberDao();
		List<GroupMemberInfo> members=dao.queryBuilder().where(GroupMemberDao.Properties.GROUPID.eq(groupId)).list();
		return members==null?new ArrayList<GroupMemberInfo>(0):members;
	}
	/**
	 * Loads the group's members, then deletes them in one transaction.
	 */
	public void deleteGroupMembers(String groupId){
		GroupMemberDao dao=daoSession.getGroupMemberDao();
		dao.deleteInTx(getGroupMembers(groupId));
	}
	/**
	 * Deletes members whose group id is not among the stored groups: with groups a and b, members
	 * of a and b stay and those of c are removed. With no stored groups it returns early and no
	 * member is deleted.
	 */
	public void removeOrphanGroupMembers(){
		GroupDao groupDao=daoSession.getGroupDao();
		List<GroupInfo> groups = groupDao.queryBuilder()
				.list();
		if(groups==null||groups.size()==0){
			return;
		}else{
			Set<String> groupIds=new HashSet<String>(0);
			for(int i=0;i<groups.size();i++){
				groupIds.add(groups.get(i).getGroupId());
			}
			if(!groupIds.isEmpty()){
				GroupMemberDao dao=daoSession.getGroupMemberDao();
				List<GroupMemberInfo> orphans=dao.queryBuilder().where(GroupMemberDao.Properties.GROUPID.notIn(groupIds)).list();
				dao.deleteInTx(orphans);
			}
		}		
	}
	
	//*******************************Group Activities Dao Actions******************************//
	public void saveGroupActivity(String groupId,ActivityInfo entity){
		GroupActivityDao dao=daoSession.getGroupActivityDao();
		dao.setGroupId(groupId);
		dao.insertOrReplace(entity);
	}
	public void saveGroupActivities(String groupId,List<ActivityInfo> entities){
		GroupActivityDao dao=daoSession.getGroupActivityDao();
		dao.setGroupId(groupId);
		dao.insertOrReplaceInTx(entities);
	}
	public List<ActivityInfo> loadGroupActivities(){
		GroupActivityDao dao=daoSession.getGroupActivityDao();
		return dao.loadAll();
	}
	
	//****************************RecentSession Dao Actions********************************//
	public void saveRecentSession(RecentSession entity){
		RecentSessionRecordDao dao=daoSession.getRecentSessionRecordDao();
		dao.insertOrReplace(entity);
	}
	private void updateRecentSession(RecentSession entity){
		RecentSessionRecordDao dao=daoSession.getRecentSessionRecordDao();
		dao.update(entity);
	}
	/**
	 * unique() gives null when nothing matches and throws when more than one row matches.
	 */
	public RecentSession getRecentSession(String sessionId){
		RecentSessionRecordDao dao=daoSession.getRecentSessionRecordDao();
		return dao.queryBuilder().where(RecentSessionRecordDao.Properties.Sessionid.eq(sessionId)).unique();
	}
	/**
	 * 消息提示会话记录的保存或修改
	 */
	public synchronized void saveOrUpdateRecentSession(RecentSession entry){
		// A session id above -1 means the entry is stored and is updated by key. Otherwise a row
		// with the entry's session record id is looked up, and if one is found its key is copied
		// into entry so the update overwrites that row instead of adding a duplicate. synchronized
		// keeps two callers on this manager from both missing the lookup and inserting the same
		// session twice.
		if(entry.getSessionId()>-1){
			updateRecentSession(entry);
		}else{
			RecentSession rsr=getRecentSession(entry.getSessionRecordId());
			if(rsr!=null){
				entry.setSessionId(rsr.getSessionId());
				updateRecentSession(entry);
			}else{
				saveRecentSession(entry);
			}
		}
	}
	public RecentSession getRecentSessionById(long id){
		RecentSessionRecordDao dao=daoSession.getRecentSessionRecordDao();
		return dao.load(id);
	}
	public List<RecentSession> loadRecentSessions(){
		RecentSessionRecordDao dao=daoSession.getRecentSessionRecordDao();
		List<RecentSession> sessions = dao.queryBuilder()
				.orderCustom(RecentSessionRecordDao.Properties.Recentcst, " DESC ")
				.list();
		return sessions==null?new ArrayList<RecentSession>(0):sessions;
	}
	public void deleteRecentSession(long id){
		RecentSessionRecordDao dao=daoSession.getRecentSessionRecordDao();
		dao.deleteByKey(id);
	}
	public void deleteRecentSessionBySessionId(String sessionId){
		RecentSessionRecordDao dao=daoSession.getRecentSessionRecordDao();
		RecentSession entity=getRecentSession(sessionId);
		if(entity!=null){
			dao.delete(entity);
		}
	}
	
	
	//**************************************Invite Records Dao Actions*******************************//
	public void saveInviteRecord(InviteInfo entity){
		InviteRecordDao dao=daoSession.getInviteRecordDao();
		dao.insertOrReplace(entity);
	}
	private void updateInviteRecord(InviteInfo entity){
		InviteRecordDao dao=daoSession.getInviteRecordDao();
		dao.update(entity);
	}
	public InviteInfo getInviteRecord(String jid){
		InviteRecordDao dao=daoSession.getInviteRecordDao();
		return dao.queryBuilder().where(InviteRecordDao.Properties.JID.eq(jid)).unique();
	}
	/**
	 * Same update-or-insert rule as saveOrUpdateRecentSession, with the jid as lookup key and
	 * getId() above -1 marking a stored record.
	 */
	public synchronized void saveOrUpdateInviteRecord(InviteInfo entry){
		if(entry.getId()>-1){
			updateInviteRecord(entry);
		}else{
			InviteInfo ir=getInviteRecord(entry.getJid());
			if(ir!=null){
				entry.setId(ir.getId());
				updateInviteRecord(entry);
			}else{
				saveInviteRecord(entry);
			}
		}
	}
	public List<InviteInfo> queryInviteRecordsByType(String type){
		InviteRecordDao dao=daoSession.getInviteRecordDao();
		List<InviteInfo> records = dao.queryBuilder()
				.where(InviteRecordDao.Properties.INVITERTYPE.eq(type))
				.list();
		return records==null?new ArrayList<InviteInfo>(0):records;
	}
	public void clearInviteRecords(){
		InviteRecordDao dao=daoSession.getInviteRecordDao();
		dao.deleteAll();
	}
	public void deleteInviteRecord(long id){
		InviteRecordDao dao=daoSession.getInviteRecordDao();
		dao.deleteByKey(id);
	}
	
	//*******************************************Public Account Dao Actions*******************************//
	public void savePublicAccounts(List<AccountInfo2> entities){
		PublicAccountDao dao=daoSession.getPublicAccountDao();
		dao.insertOrReplaceInTx(entities);
	}
	public List<AccountInfo2> loadPublicAccounts(){
		PublicAccountDao dao=daoSession.getPublicAccountDao();
		return dao.loadAll();
	}
	public void clearPublicAccounts(){
		PublicAccountDao dao=daoSession.getPublicAccountDao();
		dao.deleteAll();		
	}
}
