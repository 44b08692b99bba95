/*
 * Keeps pairs of strings in SECDB_VERSION, one row per DAO name with its table name, read and
 * written through greenDAO as DaoTableInfo objects. The DAO name is the primary key, so getKey,
 * readKey and the bind and read methods all treat DAONAME as column 0 and parameter 1.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;

import com.garnonia.zhifu.wallet.activity.bean.DaoTableInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class DBVersionDao extends AbstractDao<DaoTableInfo, String> {

    public static final String TABLENAME = "SECDB_VERSION";

    public static class Properties {
        public final static Property DAONAME = new Property(0, String.class, "daoname", true, "DAONAME");
        public final static Property TABLENAME = new Property(1, String.class, "tablename", false, "TABLENAME");
    }

    public DBVersionDao(DaoConfig config, WalletDaoSession daoSession) {
        super(config, daoSession);
    }

    public static String createTableSql(boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only DAONAME must be unique, because TABLENAME has no constraint. With ifNotExists true,
        // the create statement does nothing when the table already exists.
        return "CREATE TABLE " + constraint + "SECDB_VERSION (" +
                "DAONAME VARCHAR PRIMARY KEY," +
                "TABLENAME VARCHAR)";
    }

    @Override
    protected void bindValues(SqlStatement stmt, DaoTableInfo entity) {
        bindDbVersion(stmt, entity);
    }

    protected void bindDbVersion(SqlStatement stmt, DaoTableInfo entity) {
        stmt.clearBindings();
        // Parameter 1 takes the key and parameter 2 takes the table name, matching cursor offsets
        // 0 and 1 in readDbVersion.
        stmt.bindString(1, entity.getDaoName());
        stmt.bindString(2, entity.getTableName());
    }

    @Override
    protected void readEntity(Cursor cursor, DaoTableInfo entity, int offset) {
        readDbVersionFields(cursor, entity, offset);
    }

    protected DaoTableInfo readDbVersion(Cursor cursor, int offset) {
        DaoTableInfo entity = new DaoTableInfo();
        entity.setDaoName(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTableName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        return entity;
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        return readDbVersionName(cursor, offset);
    }

    protected String readDbVersionName(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    protected DaoTableInfo readEntity(Cursor cursor, int offset) {
        return readDbVersion(cursor, offset);
    }

    @Override
    protected String updateKeyAfterInsert(DaoTableInfo entity, long rowId) {
        return dbVersionKeyAfterInsert(entity, rowId);
    }

    /**
     * The key is the DAONAME string, so the numeric row id from the insert is not used and no key
     * is returned.
     */
    protected String dbVersionKeyAfterInsert(DaoTableInfo entity, long rowId) {
        return null;
    }

    @Override
    protected String getKey(DaoTableInfo entity) {
        return getDbVersionName(entity);
    }

    /**
     * Returns the DAO name as the key, or null for a null entity.
     */
    protected String getDbVersionName(DaoTableInfo entity) {
        if (entity != null) {
            return entity.getDaoName();
        } else {
            return null;
        }
    }

    protected void readDbVersionFields(Cursor cursor, DaoTableInfo entity, int offset) {
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
