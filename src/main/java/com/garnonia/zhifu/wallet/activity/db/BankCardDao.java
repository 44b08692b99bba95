/*
 * Maps BankCardInfo objects to rows of the CARD_RECORD table through greenDAO, keyed by the card
 * id string. Writes go through bindValues, which fills the six statement parameters in column
 * order. Reads go through readEntity and readKey, which take columns from a cursor starting at a
 * given offset. Properties, createTableSql, the bind indexes and the read offsets all share one
 * column order, so a column that is added or moved must change in all four places.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;

import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

public class BankCardDao extends AbstractDao<BankCardInfo, String> {

    public static final String TABLENAME = "CARD_RECORD";

    public static class Properties {
        public final static Property CARDID = new Property(0, String.class, "cardid", true, "CARDID");
        public final static Property BID = new Property(1, String.class, "bid", false, "BID");
        public final static Property NAME = new Property(2, String.class, "name", false, "NAME");
        public final static Property MARK = new Property(3, String.class, "mark", false, "MARK");
        public final static Property TYPE = new Property(4, String.class, "type", false, "TYPE");
        public final static Property NUMBER = new Property(5, String.class, "number", false, "NUMBER");
    }

    public BankCardDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Builds the DDL for the table. With ifNotExists true the text becomes CREATE TABLE IF NOT
     * EXISTS CARD_RECORD (...); otherwise it is a plain CREATE TABLE, which fails if the table
     * already exists.
     */
    public static String createTableSql(boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        return "CREATE TABLE " + constraint + "CARD_RECORD (" +
                "CARDID VARCHAR PRIMARY KEY," +
                "BID VARCHAR NOT NULL," +
                "NAME VARCHAR NOT NULL," +
                "MARK VARCHAR," +
                "TYPE VARCHAR NOT NULL," +
                "NUMBER VARCHAR NOT NULL);";
    }

    @Override
    protected void bindValues(SqlStatement stmt, BankCardInfo entity) {
        bindCard(stmt, entity);
    }

    protected void bindCard(SqlStatement stmt, BankCardInfo entity) {
        // Clearing first resets every parameter to NULL, so a skipped parameter such as a null
        // bank mark is written as NULL and not as a value left over from an earlier binding of the
        // same statement.
        stmt.clearBindings();
        stmt.bindString(1, entity.getBankCardId());
        stmt.bindString(2, entity.getBankId());
        stmt.bindString(3, entity.getBankName());
        String bankMark = entity.getBankMark();
        // MARK is the only nullable column besides the key, so it is the only field that is bound
        // conditionally.
        if (bankMark != null) {
            stmt.bindString(4, entity.getBankMark());
        }
        stmt.bindString(5, entity.getBankCardType());
        stmt.bindString(6, entity.getBankCardNum());
    }

    @Override
    protected void readEntity(Cursor cursor, BankCardInfo entity, int offset) {
        readCardFields(cursor, entity, offset);
    }

    /**
     * A column that is NULL in the cursor becomes a null field, so a row still yields an entity
     * when values are missing. The offset shifts every read, e.g. offset 3 reads CARDID from
     * column 3 and NUMBER from column 8.
     */
    protected BankCardInfo readCard(Cursor cursor, int offset) {
        BankCardInfo entity = new BankCardInfo();
        entity.setBankCardId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setBankId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBankName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBankMark(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setBankCardType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBankCardNum(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        return entity;
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        return readCardId(cursor, offset);
    }

    protected String readCardId(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    protected void readCardFields(Cursor cursor, BankCardInfo entity, int offset) {
    }

    @Override
    protected BankCardInfo readEntity(Cursor cursor, int offset) {
        return readCard(cursor, offset);
    }

    @Override
    protected List<BankCardInfo> loadAllAndCloseCursor(Cursor cursor) {
        return super.loadAllAndCloseCursor(cursor);
    }

    @Override
    protected String updateKeyAfterInsert(BankCardInfo entity, long rowId) {
        return cardKeyAfterInsert(entity, rowId);
    }

    /**
     * The card id string is the key, so the SQLite row id is ignored and the entity's own card id
     * is returned after an insert.
     */
    protected String cardKeyAfterInsert(BankCardInfo entity, long rowId) {
        return entity.getBankCardId();
    }

    @Override
    protected String getKey(BankCardInfo entity) {
        return getCardId(entity);
    }

    protected String getCardId(BankCardInfo entity) {
        if (entity != null) {
            return entity.getBankCardId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
