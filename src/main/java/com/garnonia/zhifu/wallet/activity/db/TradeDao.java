/*
 * Maps TradeInfo objects to rows of TRADE_RECORD_V2 for greenDAO. Properties fixes each column's
 * ordinal, and createTableSql builds the matching schema. bindTrade writes an entity into an
 * insert or update statement, and readTrade rebuilds one from a cursor. Column k in Properties is
 * statement parameter k+1 and cursor offset+k, so all three must keep the same order. A record id
 * of -1 means the entity has no row yet; after an insert, greenDAO calls updateTradeKey to store
 * the new row id on the entity.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;

import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO mapping of TradeInfo to TRADE_RECORD_V2. Each override forwards to a helper below.
 */
public class TradeDao extends AbstractDao<TradeInfo, Long> {

    /**
     * createTableSql spells the table name out instead of using this constant, so renaming the
     * table means changing both.
     */
    public static final String TABLENAME = "TRADE_RECORD_V2";
    @Override
    protected void bindValues(SqlStatement stmt, TradeInfo entity) {
        bindTrade(stmt, entity);
    }

    @Override
    protected Long getKey(TradeInfo entity) {
        return tradeKey(entity);
    }

    @Override
    protected TradeInfo readEntity(Cursor cursor, int offset) {
        return readTrade(cursor, offset);
    }

    @Override
    protected void readEntity(Cursor cursor, TradeInfo entity, int offset) {
        readTradeInto(cursor, entity, offset);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return readTradeKey(cursor, offset);
    }

    @Override
    protected Long updateKeyAfterInsert(TradeInfo entity, long rowId) {
        // greenDAO passes SQLite's row id here after an insert. Because ID is INTEGER PRIMARY KEY,
        // the row id and ID are the same value.
        return updateTradeKey(entity, rowId);
    }

    /**
     * Ordinals 0 to 17 follow the column order in createTableSql and the bind indices minus one.
     * The fourth argument marks ID as the primary key, and the last argument is the SQL column
     * name.
     */
    public static class Properties{

        public static final Property ID = new Property(0, Long.class, "id", true, "ID");
        public static final Property TID = new Property(1, String.class, "tid", false, "TID");
        public static final Property STATUS= new Property(2, Integer.class, "status", false, "STATUS");
        public static final Property CREATEDATE= new Property(3, String.class, "createdate", false, "CREATEDATE");
        public static final Property UPDATEDATE = new Property(4, String.class, "updatedate", false, "UPDATEDATE");
        public static final Property AMOUNT = new Property(5, Double.class, "amount", false, "AMOUNT");
        public static final Property DIRECTION= new Property(6, Integer.class, "direction", false, "DIRECTION");
        public static final Property TYPE= new Property(7, String.class, "type", false, "TYPE");
        public static final Property MEDIA_URL= new Property(8, String.class, "media_url", false, "MEDIA_URL");
        public static final Property MEDIA_TYPE= new Property(9, Integer.class, "media_type", false, "MEDIA_TYPE");
        public static final Property TARGETID= new Property(10, String.class, "taid", false, "TARGETID");
        public static final Property TARGETTYPE= new Property(11, Integer.class, "tatype", false, "TARGETTYPE");
        public static final Property TARGETINFO = new Property(12, String.class, "targetinfo", false, "TARGETINFO");
        public static final Property PAYMENTID = new Property(13, String.class, "paymentid", false, "PAYMENTID");
        public static final Property ISREADED = new Property(14, Integer.class, "isreaded", false, "ISREADED");
        public static final Property TRADEDESC = new Property(15, String.class, "tradedesc", false, "TRADEDESC");
        public static final Property PAYMENTSENCE = new Property(16, Integer.class, "paymentsence", false, "PAYMENTSENCE");
        public static final Property EXTRAMSG = new Property(17, String.class, "extramsg", false, "EXTRAMSG");

    }

    public TradeDao(DaoConfig config, WalletDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Returns the SQL that creates the underlying database table. */
    public static String createTableSql(boolean ifNotExists) {
        // Example: with ifNotExists true the SQL starts "CREATE TABLE IF NOT EXISTS
        // TRADE_RECORD_V2 (ID INTEGER PRIMARY KEY,". STATUS, CREATEDATE, AMOUNT, DIRECTION and
        // TYPE are NOT NULL, so a trade needs a create date and a type to be stored.
        return "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "TRADE_RECORD_V2 (" + //
                "ID INTEGER PRIMARY KEY," + // 0: id
                "TID VARCHAR," + // 1: tid
                "STATUS INTEGER NOT NULL," + // 2: status
                "CREATEDATE VARCHAR NOT NULL," + // 3: createdate
                "UPDATEDATE VARCHAR," + // 4: updatedate
                "AMOUNT DOUBLE NOT NULL," + // 5: amount
                "DIRECTION INTEGER NOT NULL," + // 6: direction
                "TYPE VARCHAR NOT NULL," + // 7: type
                "MEDIA_URL VARCHAR," + // 8: media_url
                "MEDIA_TYPE INTEGER," + // 9: media_type
                "TARGETID VARCHAR," + // 10: targetId
                "TARGETTYPE INTEGER," + // 11: targetType
                "TARGETINFO TEXT," + // 12: targetInfo
                "PAYMENTID VARCHAR," + // 13: paymentId
                "ISREADED INTEGER DEFAULT 0," + // 14: isReaded
                "TRADEDESC TEXT," + // 15: transactionDesc
                "PAYMENTSENCE INTEGER," + // 16: paymentScenes
                "EXTRAMSG TEXT);"; // 17: extraMsg
    }

    /**
     * Clearing first resets every parameter to NULL. Any value skipped below is then written as
     * NULL instead of keeping the previous entity's value when the statement is reused.
     */
    protected void bindTrade(SqlStatement stmt,TradeInfo entity) {
        stmt.clearBindings();

        // An id of -1 marks an unsaved trade. Leaving parameter 1 NULL lets SQLite assign the row
        // id, which then comes back through updateTradeKey.
        if(entity.getTradeRecordId()!=-1)
            stmt.bindLong(1,entity.getTradeRecordId());

        String id = entity.getTradeId();
        if (id!=null) {
            stmt.bindString(2, id);
        }
        // Status, amount and direction are bound on every call, matching their NOT NULL columns.
        stmt.bindLong(3,entity.getTradeStatus());

        String createDate = entity.getTradeCreateDate();
        if(createDate!=null){
            stmt.bindString(4,createDate);
        }

        String updateDate = entity.getUpdateDate();
        if(updateDate!=null){
            stmt.bindString(5,updateDate);
        }

        stmt.bindDouble(6, entity.getTradeAmount());
        stmt.bindLong(7,entity.getTradeDirection());

        String type = entity.getTradeType();
        if(type!=null){
            stmt.bindString(8,type);
        }


        String media_url = entity.getMediaUrl();
        if(media_url!=null){
            stmt.bindString(9,media_url);
        }
        stmt.bindLong(10,entity.getMediaType());


        // With a target, its user id, account type and person data fill TARGETID, TARGETTYPE and
        // TARGETINFO. Without one, TARGETTYPE is stored as -1 and the other two stay NULL.
        UserInfo target = entity.getTarget();
        if(target!=null){
            stmt.bindString(11,target.getUserId());
            stmt.bindLong(12,target.getAccountType());
            if(target.getPersonData()!=null)
            stmt.bindString(13,target.getPersonData());

        }else{
            stmt.bindLong(12,-1);
        }



        String paymentId = entity.getClientPaymentId();
        if(paymentId != null){
            stmt.bindString(14,paymentId);
        }

        // Stored as 1 or 0; readTrade treats only 1 as read.
        stmt.bindLong(15,entity.isReaded()?1:0);

        String transactionDesc = entity.getTransactionDescription();
        if(transactionDesc != null){
            stmt.bindString(16,transactionDesc);
        }

        // Bound on every call; readTrade maps a NULL column back to -1.
        stmt.bindLong(17,entity.getPaymentScenes());

        String extraMsg = entity.getExtraMsg();
        if(extraMsg!=null)
            stmt.bindString(18,extraMsg);



    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * Builds a new TradeInfo from columns offset+0 to offset+17. NULL strings become null, and
     * NULL numbers become 0, except PAYMENTSENCE, which becomes -1. Offsets 10 and 11 (TARGETID,
     * TARGETTYPE) are not read.
     */
    protected TradeInfo readTrade(Cursor cursor,int offset){
        TradeInfo entity = new TradeInfo();
        entity.setTradeRecordId(cursor.getLong(offset + 0));
        entity.setTradeId(cursor.isNull(offset+1)?null:cursor.getString(offset+1));
        entity.setTradeStatus(cursor.isNull(offset+2)?0:cursor.getInt(offset+2));
        entity.setTradeCreateDate(cursor.isNull(offset+3)?null:cursor.getString(offset+3));
        entity.setUpdateDate(cursor.isNull(offset+4)?null:cursor.getString(offset+4));
        entity.setTradeAmount(cursor.isNull(offset+5)?0:cursor.getDouble(offset+5));
        entity.setTradeDirection(cursor.isNull(offset+6)?0:cursor.getInt(offset+6));
        entity.setTradeType(cursor.isNull(offset+7)?null:cursor.getString(offset+7));
        entity.setMediaUrl(cursor.isNull(offset+8)?null:cursor.getString(offset+8));
        entity.setMediaType(cursor.isNull(offset+9)?0:cursor.getInt(offset+9));
        // The target is rebuilt from TARGETINFO alone. A row stored with a target whose person
        // data was null therefore reloads with no target.
        if(!cursor.isNull(offset + 12)){
            UserInfo info = new UserInfo(cursor.getString(offset + 12));
            entity.setTarget(info);
        }

        entity.setClientPaymentId(cursor.isNull(offset+13)?null:cursor.getString(offset+13));
        // ISREADED defaults to 0, and bindTrade writes 0 or 1; comparing with 1 makes any other
        // value read as false.
        entity.setReaded(cursor.getInt(offset + 14)==1);

        entity.setTransactionDescription(cursor.isNull(offset+15)?null:cursor.getString(offset+15));
        entity.setPaymentScenes(cursor.isNull(offset+16)?-1:cursor.getInt(offset+16));
        entity.setExtraMsg(!cursor.isNull(offset+17)?cursor.getString(offset+17):null);
        return entity;
    }

    protected Long readTradeKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    // Reading into an existing entity is not supported.
    protected void readTradeInto(Cursor cursor, TradeInfo entity, int offset) {

    }
    
    /**
     * Writes the row id back into the entity so later updates and getKey find the row.
     */
    protected Long updateTradeKey(TradeInfo entity, long rowId) {
        entity.setTradeRecordId(rowId);
        return rowId;
    }

    /**
     * A null entity yields -1, the same value bindTrade treats as having no row yet.
     */
    protected Long tradeKey(TradeInfo entity){
        if (entity != null) {
            return entity.getTradeRecordId();
        } else {
            return -1L;
        }
    }

}
