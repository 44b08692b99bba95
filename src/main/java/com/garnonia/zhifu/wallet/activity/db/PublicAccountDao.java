/*
 * Persists AccountInfo2 records in the PUBLICACCOUNT table through greenDAO's AbstractDao, keyed
 * by the caller-supplied ACCID string. bindValues writes six statement slots, and readKey and
 * readEntity rebuild keys and entities from a cursor at a column offset. The key is not generated
 * by SQLite, so updateKeyAfterInsert leaves the entity unchanged.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;

import com.garnonia.zhifu.wallet.activity.bean.AccountInfo2;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class PublicAccountDao extends AbstractDao<AccountInfo2, String> {

    public static final String TABLENAME = "PUBLICACCOUNT";

    /**
     * Properties of entity AccountInfo2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property ACCID = new Property(0, String.class, "accid", true, "ACCID");
        public final static Property ACCNAME = new Property(1, String.class, "accname", false, "ACCNAME");
        public final static Property ACCDESC = new Property(2, String.class, "accdesc", false, "ACCDESC");
        public final static Property ACCALBUM = new Property(3, String.class, "accalbum", false, "ACCALBUM");
        public final static Property ALBUMURL = new Property(4, String.class, "albumurl", false, "ALBUMURL");
        public final static Property ISATTENTION = new Property(5, Integer.class, "isattention", false, "ISATTENTION");
    };

    public PublicAccountDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Returns the SQL that creates the underlying database table.
     */
    public static String createTableSql(boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ISATTENTION defaults to 0 in the schema, but bindValues always supplies 1 or 0, so the
        // default only matters for rows inserted by other SQL.
        return "CREATE TABLE " + constraint + "PUBLICACCOUNT (" +
                "ACCID VARCHAR PRIMARY KEY," + // 0: accid
                "ACCNAME VARCHAR," + // 1: accname
                "ACCDESC TEXT," + // 2: accdesc
                "ACCALBUM TEXT," + // 3: accalbum
                "ALBUMURL TEXT," + // 4: albumurl
                "ISATTENTION INTEGER DEFAULT 0);"; // 5: isattention
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SqlStatement stmt, AccountInfo2 entity) {
        stmt.clearBindings();

        // Slot 1 is the string primary key. The row's identity comes only from this value, because
        // updateKeyAfterInsert does not use the SQLite row id.
        stmt.bindString(1, entity.getAccId());

        String accName = entity.getAccName();
        // A null optional text value is skipped; after clearBindings its slot stays unbound and
        // SQLite stores NULL.
        if (accName != null) {
            stmt.bindString(2, accName);
        }

        String accDesc = entity.getAccDesc();
        if (accDesc != null) {
            stmt.bindString(3, accDesc);
        }

        String accAlbum = entity.getAccAlbum();
        if (accAlbum != null) {
            stmt.bindString(4, accAlbum);
        }

        String accAlbumUrl = entity.getAccAlbumUrl();
        if (accAlbumUrl != null) {
            stmt.bindString(5, accAlbumUrl);
        }

        stmt.bindLong(6, entity.isAttention() ? 1 : 0);
    }

    /** @inheritdoc */
    @Override
    protected String readKey(Cursor cursor, int offset) {
        // A NULL ACCID gives a null key; otherwise the key is the string read at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    protected AccountInfo2 readEntity(Cursor cursor, int offset) {
        AccountInfo2 entity = new AccountInfo2();

        entity.setAccId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setAccName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAccDesc(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAccAlbum(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAccAlbumUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // Only a stored 1 reads as true; bindValues never writes anything other than 1 or 0.
        entity.setAttention(cursor.getInt(offset + 5) == 1);

        return entity;
    }

    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, AccountInfo2 entity, int offset) {
    }

    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(AccountInfo2 entity, long rowId) {
        // Returns null because the key is the entity's own account id, so the rowId from the
        // insert is not used.
        return null;
    }

    /** @inheritdoc */
    @Override
    protected String getKey(AccountInfo2 entity) {
        // Null for a null entity, otherwise the entity's account id.
        return entity != null ? entity.getAccId() : null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
