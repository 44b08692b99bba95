/*
 * Persists InviteInfo records in the INVITE_RECORD table through greenDAO's AbstractDao, keyed by
 * a SQLite integer _id. bindValues writes 11 columns to statement slots 1 to 11 and leaves the id
 * slot unbound when the record's id is -1, so SQLite assigns one. updateKeyAfterInsert then copies
 * that row id into the entity. readEntity maps each row back, turning NULL text into null and the
 * ISSUBSCRIBED integer into a boolean.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.garnonia.zhifu.wallet.activity.bean.InviteInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class InviteRecordDao extends AbstractDao<InviteInfo, Long> {

	/**
	 * Must match the table name built into the statement by createTableSql.
	 */
	public static final String TABLENAME = "INVITE_RECORD";

	/**
	 * Properties of entity InviteInfo.<br/> Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		public final static Property ID = new Property(0, Long.class, "id", true, BaseColumns._ID);
		public final static Property JID = new Property(1, String.class, "jid", false, "JID");
		public final static Property ALBUMURL = new Property(2, String.class, "albumUrl", false, "ALBUMURL");
		public final static Property PHONE = new Property(3, String.class, "phone", false, "PHONE");
		public final static Property NAME = new Property(4, String.class, "name", false, "NAME");
		public final static Property INVITEFROM = new Property(5, String.class, "inviteFrom", false, "INVITEFROM");
		/**
		 * A boolean on the entity, stored as 1 or 0 in an INTEGER column.
		 */
		public final static Property ISSUBSCRIBED = new Property(6, Integer.class, "isSubscribed", false, "ISSUBSCRIBED");
		public final static Property MSG = new Property(7, String.class, "msg", false, "MSG");
		public final static Property INVITERTYPE = new Property(8, String.class, "inviterType", false, "INVITERTYPE");
		public final static Property CREATECST = new Property(9, String.class, "createcst", false, "CREATECST");
		public final static Property INVITERNICKNAME = new Property(10, String.class, "inviternickname", false, "INVITERNICKNAME");
	};

	public InviteRecordDao(DaoConfig config, AbstractDaoSession daoSession) {
		super(config, daoSession);
	}

	/**
	 * Returns the SQL that creates the underlying database table.
	 */
	public static String createTableSql(boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// JID is the only column declared NOT NULL, and bindValues leaves a null jid unbound, so
		// SQLite rejects any record that has no jid.
		return "CREATE TABLE " + constraint + "INVITE_RECORD (" +
				"_id INTEGER PRIMARY KEY," + // 0: id
				"JID VARCHAR NOT NULL," + // 1: jid
				"ALBUMURL VARCHAR," + // 2: albumUrl
				"PHONE VARCHAR," + // 3: phone
				"NAME VARCHAR," + // 4: name
				"INVITEFROM VARCHAR," + // 5: inviteFrom
				"ISSUBSCRIBED INTEGER," + // 6: isSubscribed
				"MSG TEXT," + // 7: msg
				"INVITERTYPE VARCHAR," + // 8: inviterType
				"CREATECST VARCHAR," + // 9: createcst
				"INVITERNICKNAME VARCHAR" + ");"; // 10: inviternickname
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SqlStatement stmt, InviteInfo entity) {
		stmt.clearBindings();
		// -1 means the record is not stored yet: slot 1 stays unbound and SQLite picks the row id,
		// e.g. 12 when 11 is the current largest.
		long id = entity.getId();
		if(id != -1){
			stmt.bindLong(1, entity.getId());
		}
		String jid = entity.getJid();
		if (jid != null) {
			stmt.bindString(2, jid);
		}

		String albumUrl = entity.getAlbumUrl();
		if (albumUrl != null) {
			stmt.bindString(3, albumUrl);
		}

		String phone = entity.getPhone();
		if (phone != null) {
			stmt.bindString(4, phone);
		}

		String name = entity.getName();
		if (name != null) {
			stmt.bindString(5, name);
		}

		String inviteFrom = entity.getInviteFrom();
		if (inviteFrom != null) {
			stmt.bindString(6, inviteFrom);
		}
		// Always bound, with true written as 1 and false as 0.
		stmt.bindLong(7, entity.isSubscribed() ? 1 : 0);

		String msg = entity.getMsg();
		if (msg != null) {
			stmt.bindString(8, msg);
		}

		String inviterType = entity.getInviterType();
		if (inviterType != null) {
			stmt.bindString(9, inviterType);
		}

		String createCst = entity.getCreateCst();
		if (createCst != null) {
			stmt.bindString(10, createCst);
		}
		
		String inviterNickName = entity.getInviterNickName();
		if (inviterNickName != null) {
			stmt.bindString(11, inviterNickName);
		}
	}

	/** @inheritdoc */
	@Override
	protected Long readKey(Cursor cursor, int offset) {
		// No NULL check, since an INTEGER PRIMARY KEY value in SQLite is never NULL.
		return cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	protected InviteInfo readEntity(Cursor cursor, int offset) {
		InviteInfo entity = new InviteInfo();

		entity.setId(cursor.getLong(offset + 0));
		entity.setJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setAlbumUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setPhone(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setInviteFrom(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		// Any non-zero value counts as subscribed: a stored 1 or 2 reads as true and 0 as false.
		entity.setSubscribed(cursor.getInt(offset + 6) != 0);
		entity.setMsg(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
		entity.setInviterType(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setCreateCst(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
		entity.setInviterNickName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));

		return entity;
	}

	/** @inheritdoc */
	@Override
	protected void readEntity(Cursor cursor, InviteInfo entity, int offset) {
		// no op.
	}

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(InviteInfo entity, long rowId) {
		// Writes the SQLite row id into the entity so that later updates and deletes of this
		// object reach the inserted row.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	protected Long getKey(InviteInfo entity) {
		// A null entity gives -1L, the same unsaved-id marker that bindValues checks for.
		return entity != null ? entity.getId() : -1L;
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}
	
}
