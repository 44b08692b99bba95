/*
 * Maps GroupInfo objects to rows of the GROUP_RECORD_V2 table through greenDAO's AbstractDao
 * callbacks, keyed by the group's string id. createTableSql supplies the schema, bindValues writes
 * an entity into statement slots 1 to 15, and readKey and readEntity rebuild the key or the entity
 * from a cursor at a given column offset. Boolean flags are written as INTEGER 1 or 0. Because the
 * key is a caller-supplied string, nothing is taken from the SQLite row id after an insert.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;

import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class GroupDao extends AbstractDao<GroupInfo, String> {

	/**
	 * Must equal the table name written into the statement built by createTableSql; neither value
	 * is derived from the other, so a rename has to change both.
	 */
	public static final String TABLENAME = "GROUP_RECORD_V2";

	/**
	 * Properties of entity GroupInfo.<br/> Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * Ordinals 0 to 14 must match the column order in createTableSql, the bind slots in
		 * bindValues (ordinal + 1) and the cursor offsets in readEntity. Change all four together.
		 */
		public final static Property GROUPID = new Property(0, String.class, "id", true, "GROUPID");
		/**
		 * Declared Integer, but bindValues always writes getGroupType() and the column is NOT
		 * NULL; readEntity still maps a NULL read to -1.
		 */
		public final static Property GROUPTYPE = new Property(1, Integer.class, "type", false, "GROUPTYPE");
		public final static Property GROUPNAME = new Property(2, String.class, "name", false, "GROUPNAME");
		public final static Property AVATAR = new Property(3, String.class, "avatar", false, "AVATAR");
		public final static Property GROUPDESC = new Property(4, String.class, "description", false, "GROUPDESC");
		public final static Property STATUS = new Property(5, Integer.class, "status", false, "STATUS");
		public final static Property ALLOWNICKNAME = new Property(6, Integer.class, "allownickname", false, "ALLOWNICKNAME");
		public final static Property CHANEGSUBJECT = new Property(7, Integer.class, "chanegsubject", false, "CHANEGSUBJECT");
		public final static Property ISPERSISTANT = new Property(8, Integer.class, "ispersistant", false, "ISPERSISTANT");
		public final static Property ALLOWINVITE = new Property(9, Integer.class, "allowinvite", false, "ALLOWINVITE");
		public final static Property NEEDPASSWORD = new Property(10, Integer.class, "needpassword", false, "NEEDPASSWORD");
		public final static Property ALLOWEGISTER = new Property(11, Integer.class, "allowregister", false, "ALLOWEGISTER");
		public final static Property ENABLELOGGING = new Property(12, Integer.class, "enablelogging", false, "ENABLELOGGING");
		public final static Property GROUPAVATARURL = new Property(13, String.class, "avatarUrl", false, "GROUPAVATARURL");
		public final static Property MEMBERSONLY = new Property(14, Integer.class, "membersonly", false, "MEMBERSONLY");
	};

	public GroupDao(DaoConfig config, AbstractDaoSession daoSession) {
		super(config, daoSession);
	}

	/**
	 * Returns the SQL that creates the underlying database table.
	 */
	public static String createTableSql(boolean ifNotExists) {
		// With ifNotExists true the result is "CREATE TABLE IF NOT EXISTS GROUP_RECORD_V2 (...)",
		// so running it on a database that already has the table does nothing instead of failing.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		return "CREATE TABLE "
				+ constraint
				+ "GROUP_RECORD_V2 (" +
				"GROUPID VARCHAR PRIMARY KEY," + // 0: id
				"GROUPTYPE INTEGER NOT NULL," + // 1: type
				"GROUPNAME VARCHAR," + // 2: name
				"AVATAR TEXT," + // 3: avatar
				"GROUPDESC TEXT," + // 4: description
				"STATUS INTEGER," + // 5: status
				"ALLOWNICKNAME INTEGER," + // 6: allownickname
				"CHANEGSUBJECT INTEGER," + // 7: chanegsubject
				"ISPERSISTANT INTEGER," + // 8: ispersistant
				"ALLOWINVITE INTEGER," + // 9: allowinvite
				"NEEDPASSWORD INTEGER," + // 10: needpassword
				"ALLOWEGISTER INTEGER," + // 11: allowregister
				"ENABLELOGGING INTEGER," + // 12: enablelogging
				"GROUPAVATARURL VARCHAR," + // 13: groupAvatarUrl,外部url
				"MEMBERSONLY INTEGER" + // 14: membersonly
				")";
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SqlStatement stmt, GroupInfo entity) {
		// A null field is skipped rather than bound, so without this reset a reused statement
		// could keep the previous entity's value in that slot.
		stmt.clearBindings();

		String groupId = entity.getGroupId();
		// Optional strings are bound only when non-null; a slot left unbound is stored by SQLite
		// as NULL.
		if (groupId != null) {
			stmt.bindString(1, entity.getGroupId());
		}
		// Each slot is the property ordinal plus one, e.g. GROUPTYPE at ordinal 1 goes to slot 2.
		stmt.bindLong(2, entity.getGroupType());
		String groupName = entity.getGroupName();
		if (groupName != null) {
			stmt.bindString(3, groupName);
		}

		String groupAvatar = entity.getGroupAvatar();
		if (groupAvatar != null) {
			stmt.bindString(4, entity.getGroupAvatar());
		}

		String groupDesc = entity.getGroupDesc();
		if (groupDesc != null) {
			stmt.bindString(5, groupDesc);
		}
		stmt.bindLong(6, entity.getStatus());

		// Each flag is written as 1 for true and 0 for false.
		stmt.bindLong(7, entity.isPublicGroup() ? 1 : 0);
		stmt.bindLong(8, entity.isChangeSubject() ? 1 : 0);
		stmt.bindLong(9, entity.isPersistent() ? 1 : 0);
		stmt.bindLong(10, entity.isAllowInvite() ? 1 : 0);
		stmt.bindLong(11, entity.isNeedPassword() ? 1 : 0);
		stmt.bindLong(12, entity.isAllowMemberRegister() ? 1 : 0);
		stmt.bindLong(13, entity.isEnableLogging() ? 1 : 0);

		String groupAvatarUrl = entity.getGroupAvatarUrl();
		if (groupAvatarUrl != null) {
			stmt.bindString(14, groupAvatarUrl);
		}
		
		stmt.bindLong(15, entity.isMembersOnly() ? 1 : 0);
	}

	/** @inheritdoc */
	@Override
	protected String readKey(Cursor cursor, int offset) {
		// Column n of this entity is read at offset + n; a NULL id gives a null key.
		return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
	}

	/** @inheritdoc */
	@Override
	protected GroupInfo readEntity(Cursor cursor, int offset) {
		// Nullable text columns become null, and the nullable integers GROUPTYPE and STATUS become
		// -1 when the column is NULL; a stored 3 stays 3.
		GroupInfo entity = new GroupInfo();
		entity.setGroupId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
		entity.setGroupType(cursor.isNull(offset + 1) ? -1 : cursor.getInt(offset + 1));
		entity.setGroupName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setGroupAvatar(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setGroupDesc(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setStatus(cursor.isNull(offset + 5) ? -1 : cursor.getInt(offset + 5));
		entity.setAllowInvite(cursor.getInt(offset + 6) == 1);
		entity.setChangeSubject(cursor.getInt(offset + 7) == 1);
		entity.setPersistent(cursor.getInt(offset + 8) == 1);
		entity.setAllowInvite(cursor.getInt(offset + 9) == 1);
		// Flags read as true only for a stored 1; a stored 0 or 2 reads as false.
		entity.setNeedPassword(cursor.getInt(offset + 10) == 1);
		entity.setAllowMemberRegister(cursor.getInt(offset + 11) == 1);
		entity.setEnableLogging(cursor.getInt(offset + 12) == 1);
		entity.setGroupAvatarUrl(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
		entity.setMembersOnly(cursor.getInt(offset + 14) == 1);
		return entity;
	}

	/** @inheritdoc */
	@Override
	protected void readEntity(Cursor cursor, GroupInfo entity, int offset) {
	}

	/** @inheritdoc */
	@Override
	protected String updateKeyAfterInsert(GroupInfo entity, long rowId) {
		// The key is the entity's own GROUPID string, so the rowId from the insert is not copied
		// into the entity and no key is returned.
		return null;
	}

	/** @inheritdoc */
	@Override
	protected String getKey(GroupInfo entity) {
		// A null entity has no key; otherwise the key is whatever group id it carries, which may
		// itself be null.
		return entity != null ? entity.getGroupId() : null;
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}
}
