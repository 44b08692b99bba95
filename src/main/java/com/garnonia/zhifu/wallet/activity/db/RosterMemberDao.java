/*
 * Maps UserProfile contact records to rows of the ROSTERMEMBER_RECORD table for greenDAO's
 * AbstractDao, keyed by the JID string. The overridden hooks hand their work to helpers below.
 * bindEntity fills 17 statement parameters in column order, and readRosterMember rebuilds an
 * entity from the cursor starting at a given offset. readJid and getJid supply the key from a row
 * or an entity. Because the key is text and not SQLite's row id, nothing is copied back into the
 * entity after an insert. createTableSql defines the column order that the ordinals, bind
 * positions and cursor offsets all follow.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;

import com.garnonia.zhifu.wallet.activity.bean.UserProfile;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * <p>
 * 联系人记录表
 */
public class RosterMemberDao extends AbstractDao<UserProfile, String> {

    /**
     * Must match the table name written literally in createTableSql.
     */
    public static final String TABLENAME = "ROSTERMEMBER_RECORD";

    /** Properties of entity UserProfile.<br/>
    * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals follow the column order in createTableSql and drive both sides of the mapping.
         * Ordinal n binds at parameter n + 1 and reads at cursor offset + n, so SEX (11) binds at
         * 12 and reads at offset + 11.
         */
        public static final Property JID = new Property(0, String.class, "jid", true, "JID");
        public static final Property NAME = new Property(1, String.class, "name", false, "NAME");
        public static final Property SUBSCRIPTION = new Property(2, String.class, "subscription", false, "SUBSCRIPTION");
        /**
         * The property is named group but its column is RSGROUP, so hand-written SQL must use
         * RSGROUP.
         */
        public static final Property RSGROUP = new Property(3, String.class, "group", false, "RSGROUP");
        public static final Property CUSTOMID = new Property(4, String.class, "customid", false, "CUSTOMID");
        public static final Property PHONENUMBER = new Property(5, String.class, "phone", false, "PHONENUMBER");
        public static final Property HEADURL = new Property(6, String.class, "headurl", false, "HEADURL");
        public static final Property PENDING = new Property(7, String.class, "pending", false, "PENDING");
        public static final Property REALNAME = new Property(8, String.class, "realname", false, "REALNAME");
        public static final Property EMAIL = new Property(9, String.class, "email", false, "EMAIL");
        public static final Property SIGNATURE = new Property(10, String.class, "signature", false, "SIGNATURE");
        public static final Property SEX = new Property(11, Integer.class, "sex", false, "SEX");
        public static final Property REGION = new Property(12, String.class, "region", false, "REGION");
        public static final Property ALBUM = new Property(13, String.class, "album", false, "ALBUM");
        public static final Property ALBUMURL = new Property(14, String.class, "albumurl", false, "ALBUMURL");
        public static final Property RMPINYIN = new Property(15, String.class, "rmpinyin", false, "RMPINYIN");
        public static final Property NMPINYIN = new Property(16, String.class, "nmpinyin", false, "NMPINYIN");
    };

    @Override
    protected void bindValues(SqlStatement stmt, UserProfile entity) {
        bindEntity(stmt, entity);
    }

    @Override
    protected UserProfile readEntity(Cursor cursor, int offset) {
        return readRosterMember(cursor, offset);
    }

    @Override
    protected void readEntity(Cursor cursor, UserProfile entity, int offset) {
        readEntityValues(cursor, entity, offset);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        return readJid(cursor, offset);
    }

    @Override
    protected String getKey(UserProfile entity) {
        return getJid(entity);
    }

    @Override
    protected String updateKeyAfterInsert(UserProfile entity, long rowId) {
        // An insert returns a row id, but this table is keyed by JID, so the key reported after an
        // insert is the entity's own JID.
        return getKeyAfterInsert(entity, rowId);
    }

    public RosterMemberDao(DaoConfig config, WalletDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * create the underlying database table
     */
    public static String createTableSql(boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(constraint).append("ROSTERMEMBER_RECORD (");
        // A VARCHAR primary key is not an alias for SQLite's row id, so no value is generated for
        // it. Each contact needs its JID set before insert, and inserting a JID that already
        // exists breaks the key's uniqueness.
        sb.append("JID VARCHAR PRIMARY KEY,");// 0: jid
        sb.append("NAME VARCHAR,");// 1: name
        sb.append("SUBSCRIPTION VARCHAR,");// 2: subscription
        sb.append("RSGROUP VARCHAR,");// 3: group
        sb.append("CUSTOMID VARCHAR,");// 4: customid
        sb.append("PHONENUMBER VARCHAR,");// 5: phone
        sb.append("HEADURL VARCHAR,");// 6: headurl
        sb.append("PENDING VARCHAR,");// 7: pending
        sb.append("REALNAME VARCHAR,");// 8:realname
        sb.append("EMAIL VARCHAR,");// 9:email
        sb.append("SIGNATURE TEXT,");// 10:signature
        sb.append("SEX INTEGER,");// 11:sex
        sb.append("REGION VARCHAR,");// 12:region
        sb.append("ALBUM TEXT,");// 13:album
        sb.append("ALBUMURL VARCHAR,");// 14:albumurl
        // SQLite applies DEFAULT 'a' only when an insert leaves this column out of its column
        // list. A statement that names the column but leaves its parameter unbound stores NULL
        // instead.
        sb.append("RMPINYIN VARCHAR DEFAULT 'a',");// 15:rmpinyin
        sb.append("NMPINYIN VARCHAR DEFAULT 'a');");// 16:nmpinyin
        return sb.toString();
    }

    protected void bindEntity(SqlStatement stmt, UserProfile entity) {
        // The statement can be reused, so clearing first ensures every field skipped below is
        // written as NULL and not left over from the last entity.
        stmt.clearBindings();

        // When the JID is null, parameter 1 is left unbound, so the key column gets NULL.
        if (entity.getJid() != null) {
            stmt.bindString(1, entity.getJid());
        }

        if (entity.getName() != null) {
            stmt.bindString(2, entity.getName());
        }

        if (entity.getSubscription() != null) {
            stmt.bindString(3, entity.getSubscription());
        }

        if (entity.getGroup() != null) {
            stmt.bindString(4, entity.getGroup());
        }

        String customid = entity.getCustomerId();
        if (customid != null) {
            stmt.bindString(5, customid);
        }

        String phone = entity.getPhoneNum();
        if (phone != null) {
            stmt.bindString(6, phone);
        }

        String headurl = entity.getHeadUrl();
        if (headurl != null) {
            stmt.bindString(7, headurl);
        }

        String pending = entity.getPending();
        if (pending != null) {
            stmt.bindString(8, pending);
        }

        String realname = entity.getRealName();
        if (realname != null) {
            stmt.bindString(9, realname);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(10, email);
        }

        String signature = entity.getSignature();
        if (signature != null) {
            stmt.bindString(11, signature);
        }
        // Sex is the one numeric field and is bound with no null check, so rows written here never
        // hold NULL in SEX.
        stmt.bindLong(12, entity.getSex());

        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(13, region);
        }

        String album = entity.getAlbum();
        if (album != null) {
            stmt.bindString(14, album);
        }

        String albumurl = entity.getAlbumUrl();
        if (albumurl != null) {
            stmt.bindString(15, albumurl);
        }

        String rmpinyin = entity.getRealNamePinYin();
        if (rmpinyin != null) {
            stmt.bindString(16, rmpinyin);
        }

        String nmpinyin = entity.getNickNamePinYin();
        if (nmpinyin != null) {
            stmt.bindString(17, nmpinyin);
        }

    }

    /**
     * A new entity is built each call. With offset 3, JID is read from cursor column 3, SEX from
     * column 14 and NMPINYIN from column 19.
     */
    protected UserProfile readRosterMember(Cursor cursor, int offset) {
        UserProfile entity = new UserProfile();
        entity.setJid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSubscription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setGroup(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCustomerId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPhoneNum(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setHeadUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPending(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRealName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setEmail(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));

        entity.setSignature(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // A NULL SEX becomes 0, while NULL string columns become null fields.
        entity.setSex(cursor.isNull(offset + 11) ? 0 : cursor.getInt(offset + 11));
        entity.setRegion(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setAlbum(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setAlbumUrl(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        // A pinyin column that holds NULL reads as null here. The 'a' default exists only in the
        // table definition and is not used when reading.
        entity.setRealNamePinYin(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setNickNamePinYin(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        return entity;
    }

    protected String readJid(Cursor cursor, int offset) {
        // Reads the same column 0 that readRosterMember uses for the JID, and returns null when it
        // is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    protected void readEntityValues(Cursor cursor, UserProfile entity, int offset) {}

    protected String getKeyAfterInsert(UserProfile entity, long rowId) {
        // rowId is not used. The key is the entity's JID, and a null entity gives null.
        return entity != null ? entity.getJid() : null;
    }

    protected String getJid(UserProfile entity) {
        // A null entity gives null. Otherwise the key is the JID, which bindEntity writes to
        // parameter 1.
        return entity != null ? entity.getJid() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
