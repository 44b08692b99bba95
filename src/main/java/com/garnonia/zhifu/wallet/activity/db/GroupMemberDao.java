/*
 * Stores GroupMemberInfo objects in the GROUPMEMBER table through greenDAO's AbstractDao
 * callbacks, keyed by a SQLite integer _id. bindValues fills 21 statement slots from the entity,
 * readEntity rebuilds an entity from 21 cursor columns starting at an offset, and
 * updateKeyAfterInsert copies the row id assigned by SQLite back into the entity. The GROUPID
 * column is written from the groupId held by this DAO rather than from the entity, so setGroupId
 * must be called with the target group before rows are inserted or updated. All members written
 * between two setGroupId calls land in the same group.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The Long key is the _id INTEGER PRIMARY KEY column, which SQLite fills in itself when that
 * column is left NULL on insert.
 */
public class GroupMemberDao extends AbstractDao<GroupMemberInfo, Long> {

	public static final String TABLENAME = "GROUPMEMBER";
	/**
	 * Written into GROUPID by every bindValues call and shared by all members bound until
	 * setGroupId changes it; the entity's own groupId plays no part in writes.
	 */
	private String groupId;

	/**
	 * Properties of entity GroupMemberInfo.<br/> Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * BaseColumns._ID is "_id", matching the primary key column in createTableSql.
		 */
		public final static Property ID = new Property(0, Long.class, "id", true, BaseColumns._ID);
		public final static Property JID = new Property(1, String.class, "jid", false, "JID");
		public final static Property NAME = new Property(2, String.class, "name", false, "NAME");
		public final static Property SUBSCRIPTION = new Property(3, String.class, "subscription", false, "SUBSCRIPTION");
		public final static Property MGROUP = new Property(4, String.class, "group", false, "MGROUP");
		public final static Property CUSTOMID = new Property(5, String.class, "customid", false, "CUSTOMID");
		public final static Property PHONENUMBER = new Property(6, String.class, "phone", false, "PHONENUMBER");
		public final static Property HEADURL = new Property(7, String.class, "headurl", false, "HEADURL");
		public final static Property PENDING = new Property(8, String.class, "pending", false, "PENDING");
		public final static Property REALNAME = new Property(9, String.class, "realname", false, "REALNAME");
		public final static Property EMAIL = new Property(10, String.class, "email", false, "EMAIL");
		public final static Property SIGNATURE = new Property(11, String.class, "signature", false, "SIGNATURE");
		public final static Property SEX = new Property(12, Integer.class, "sex", false, "SEX");
		public final static Property REGION = new Property(13, String.class, "region", false, "REGION");
		public final static Property ALBUM = new Property(14, String.class, "album", false, "ALBUM");
		public final static Property ALBUMURL = new Property(15, String.class, "albumurl", false, "ALBUMURL");
		public final static Property GROUPID = new Property(16, String.class, "groupid", false, "GROUPID");
		public final static Property ROLE = new Property(17, String.class, "role", false, "ROLE");
		public final static Property NICKNAME = new Property(18, String.class, "nickname", false, "NICKNAME");
		public final static Property MEMBERSTATUS = new Property(19, Integer.class, "memberstatus", false, "MEMBERSTATUS");
		public final static Property MUCALBUMURL = new Property(20, String.class, "mucalbumurl", false, "MUCALBUMURL");
	};

	public GroupMemberDao(DaoConfig config, WalletDaoSession daoSession) {
		super(config, daoSession);
	}

	/**
	 * Returns the SQL that creates the underlying database table.
	 */
	public static String createTableSql(boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// GROUPID is the only column declared NOT NULL, so a write with no group id set cannot
		// store a row.
		return "CREATE TABLE " + constraint + "GROUPMEMBER (" +
				"_id INTEGER PRIMARY KEY," + // 0: id
				"JID VARCHAR," + // 1: jid
				"NAME VARCHAR," + // 2: name
				"SUBSCRIPTION VARCHAR," + // 3: subscription
				"MGROUP VARCHAR," + // 4: group
				"CUSTOMID VARCHAR," + // 5: customid
				"PHONENUMBER VARCHAR," + // 6: phone
				"HEADURL VARCHAR," + // 7: headurl
				"PENDING VARCHAR," + // 8: pending
				"REALNAME VARCHAR," + // 9: realname
				"EMAIL VARCHAR," + // 10: email
				"SIGNATURE TEXT," + // 11: signature
				"SEX INTEGER," + // 12: sex
				"REGION VARCHAR," + // 13: region
				"ALBUM TEXT," + // 14: album
				"ALBUMURL VARCHAR," + // 15: albumurl
				"GROUPID VARCHAR NOT NULL," + // 16: groupid
				"ROLE VARCHAR," + // 17: role
				"NICKNAME VARCHAR," + // 18: nickname
				"MEMBERSTATUS INTEGER," + // 19: memberstatus
				"MUCALBUMURL VARCHAR" + // 20: mucalbumurl
				")";
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SqlStatement stmt, GroupMemberInfo entity) {
		stmt.clearBindings();
		// -1 marks a member not yet stored. Its slot stays unbound, SQLite assigns the next row id
		// and updateKeyAfterInsert writes it back; e.g. with 6 as the largest _id, a new member
		// typically gets 7.
		long id = entity.getId();
		if (id != -1) {
			stmt.bindLong(1, entity.getId());
		}

		String jid = entity.getJid();
		if (jid != null) {
			stmt.bindString(2, jid);
		}

		String name = entity.getName();
		if (name != null) {
			stmt.bindString(3, name);
		}

		String subscription = entity.getSubscription();
		if (subscription != null) {
			stmt.bindString(4, subscription);
		}

		String mgroup = entity.getGroup();
		if (mgroup != null) {
			stmt.bindString(5, mgroup);
		}

		String customid = entity.getCustomerId();
		if (customid != null) {
			stmt.bindString(6, customid);
		}

		String phone = entity.getPhoneNum();
		if (phone != null) {
			stmt.bindString(7, phone);
		}

		String headurl = entity.getHeadUrl();
		if (headurl != null) {
			stmt.bindString(8, headurl);
		}

		String pending = entity.getPending();
		if (pending != null) {
			stmt.bindString(9, pending);
		}

		String realname = entity.getRealName();
		if (realname != null) {
			stmt.bindString(10, realname);
		}

		String email = entity.getEmail();
		if (email != null) {
			stmt.bindString(11, email);
		}

		String signature = entity.getSignature();
		if (signature != null) {
			stmt.bindString(12, signature);
		}

		// sex and memberStatus are always bound as integers, so rows written here never hold NULL
		// in these two columns.
		stmt.bindLong(13, entity.getSex());

		String region = entity.getRegion();
		if (region != null) {
			stmt.bindString(14, region);
		}

		String album = entity.getAlbum();
		if (album != null) {
			stmt.bindString(15, album);
		}

		String albumurl = entity.getAlbumUrl();
		if (albumurl != null) {
			stmt.bindString(16, albumurl);
		}

		// Slot 17 (ordinal 16) takes the DAO's groupId field. A row read back therefore carries
		// the group id that was current when it was written, not the one set on the entity.
		stmt.bindString(17, groupId); // group_id

		String role = entity.getRole();
		if (role != null) {
			stmt.bindString(18, role);
		}

		String nickname = entity.getNickName();
		if (nickname != null) {
			stmt.bindString(19, nickname);
		}

		stmt.bindLong(20, entity.getMemberStatus());

		String mucalbumurl = entity.getMucAlbumUrl();
		if (mucalbumurl != null) {
			stmt.bindString(21, mucalbumurl);
		}
	}

	/** @inheritdoc */
	@Override
	protected Long readKey(Cursor cursor, int offset) {
		// No NULL check is needed here, because an INTEGER PRIMARY KEY value in SQLite is never
		// NULL.
		return cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	protected GroupMemberInfo readEntity(Cursor cursor, int offset) {
		// Each column is read at offset + ordinal; nullable text becomes null, while the sex and
		// memberStatus integers are read directly.
		GroupMemberInfo entity = new GroupMemberInfo();
		entity.setId(cursor.getLong(offset + 0));
		entity.setJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setSubscription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setGroup(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setCustomerId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setPhoneNum(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		entity.setHeadUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
		entity.setPending(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setRealName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
		entity.setEmail(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
		entity.setSignature(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
		entity.setSex(cursor.getInt(offset + 12));
		
		entity.setRegion(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
		entity.setAlbum(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
		entity.setAlbumUrl(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
		// Unlike bindValues, reading does copy GROUPID into the entity, so a loaded member shows
		// the group it was stored under.
		entity.setGroupId(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
		
		entity.setRole(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
		entity.setNickName(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
		entity.setMemberStatus(cursor.getInt(offset + 19));
		entity.setMucAlbumUrl(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));

		return entity;
	}

	/** @inheritdoc */
	@Override
	protected void readEntity(Cursor cursor, GroupMemberInfo entity, int offset) {
	}

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(GroupMemberInfo entity, long rowId) {
		// Copying rowId into the entity lets later updates or deletes of the same object find its
		// row; the returned value is the new key for the base DAO.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	protected Long getKey(GroupMemberInfo entity) {
		// A null entity maps to -1L, the same marker bindValues treats as having no stored id.
		return entity != null ? entity.getId() : -1L;
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

	/**
	 * Call this before inserting or updating; the value then applies to every member bound
	 * afterwards until it is changed again.
	 */
	public void setGroupId(String gid) {
		this.groupId = gid;
	}
}
