/*
 * Stores ChatRecord messages in the CHAT_CHATRECORD table, keyed by a SQLite integer row id that
 * is held in the entity. bindValues fills 23 statement parameters and readEntity rebuilds a
 * ChatRecord from 23 cursor columns. Parameter n carries the same column that cursor offset n-1
 * reads, in the order of Properties and createTableSql. A record whose row id is -1 leaves _id
 * unbound so SQLite assigns one, and updateKeyAfterInsert then writes that id back into the entity
 * so later updates and deletes find the row.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;

import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class ChatRecordDao extends AbstractDao<ChatRecord, Long> {

    public static final String TABLENAME = "CHAT_CHATRECORD";

    public static class Properties {
        /**
         * ID maps to the _id column, the integer primary key; every other property uses its
         * upper-case name as its column name.
         */
        public final static Property ID = new Property(0,  Long.class, "id", true, "_id");
        public final static Property MSGID = new Property(1, String.class, "msgid", false, "MSGID");
        public final static Property MSGTO = new Property(2, String.class, "msgto", false, "MSGTO");
        public final static Property MSGFROM = new Property(3, String.class, "msgfrom", false, "MSGFROM");
        public final static Property CHATTYPE = new Property(4, Integer.class, "chattype", false, "CHATTYPE");
        public final static Property MSGPROTO = new Property(5, String.class, "msgproto", false, "MSGPROTO");
        public final static Property MSGBODY = new Property(6, String.class, "msgbody", false, "MSGBODY");
        public final static Property CREATECST = new Property(7, String.class, "createcst", false, "CREATECST");
        public final static Property CONTENTTYPE = new Property(8, Integer.class, "contenttype", false, "CONTENTTYPE");
        public final static Property MSGTYPE = new Property(9, Integer.class, "msgtype", false, "MSGTYPE");
        public final static Property STATE = new Property(10, Integer.class, "state", false, "STATE");
        public final static Property AUDIOURL = new Property(11, String.class, "audiourl", false, "AUDIOURL");
        public final static Property VIDEOURL = new Property(12, String.class, "videourl", false, "VIDEOURL");
        public final static Property X = new Property(13, Double.class,"x", false, "X");
        public final static Property Y = new Property(14, Double.class,"y", false, "Y");
        public final static Property SCALE = new Property(15, Double.class,"scale", false, "SCALE");
        public final static Property LABEL= new Property(16, String.class,"label", false, "LABEL");

        public final static Property HID = new Property(17, String.class, "hid", false, "HID");
        public final static Property NICKNAME = new Property(18, String.class, "nickname", false, "NICKNAME");
        public final static Property LOCALSTATUS = new Property(19, Integer.class, "localstatus", false, "LOCALSTATUS");
        public final static Property PAYCREATER = new Property(20, String.class, "paycreater", false, "PAYCREATER");
        public final static Property GROUPMEMBERJID = new Property(21, String.class, "groupmemberjid", false, "GROUPMEMBERJID");
        public final static Property TOTALTIME = new Property(22, Integer.class, "totalTime",false, "TOTALTIME");
    }

    public ChatRecordDao(DaoConfig config, WalletDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * In this column list MSGTYPE comes before STATE, as in the Properties ordinals. Bind
     * indexes and read offsets follow this table order.
     */
    public static String createTableSql(boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        return "CREATE TABLE " + constraint + "CHAT_CHATRECORD (" +
                "_id INTEGER PRIMARY KEY," +
                "MSGID VARCHAR NOT NULL," +
                "MSGTO TEXT NOT NULL," +
                "MSGFROM TEXT NOT NULL," +
                "CHATTYPE INTEGER," +
                "MSGPROTO VARCHAR," +
                "MSGBODY TEXT," +
                "CREATECST VARCHAR NOT NULL," +
                "CONTENTTYPE INTEGER," +
                "MSGTYPE INTEGER," +
                "STATE INTEGER," +
                "AUDIOURL TEXT," +
                "VIDEOURL TEXT," +
                "X DOUBLE," +
                "Y DOUBLE," +
                "SCALE DOUBLE," +
                "LABEL VARCHAR," +
                "HID VARCHAR," +
                "NICKNAME VARCHAR," +
                "LOCALSTATUS INTEGER," +
                "PAYCREATER VARCHAR," +
                "GROUPMEMBERJID VARCHAR," +
                "TOTALTIME INTEGER)";
    }

    @Override
    protected void bindValues(SqlStatement stmt, ChatRecord entity) {
        bindChatRecord(stmt, entity);
    }

    protected void bindChatRecord(SqlStatement stmt, ChatRecord entity) {
        // Resetting the bindings first turns every optional parameter skipped below into NULL,
        // instead of a value left over from an earlier entity bound to the same statement.
        stmt.clearBindings();

        long rowId;
        rowId = entity.getRowId();
        // -1 marks a record that has not been inserted. Leaving parameter 1 NULL makes SQLite
        // choose the INTEGER PRIMARY KEY value, usually one more than the largest existing id, so
        // 43 after 42.
        if(rowId!=-1){
            stmt.bindLong(1,rowId);
        }

        String  msgId=entity.getMsgId();
        // The message id must be set before an insert: when it is null the parameter stays NULL,
        // which the NOT NULL constraint on MSGID rejects.
        if(msgId!=null){
            stmt.bindString(2, msgId);
        }

        stmt.bindString(3, entity.getMsgTo());
        stmt.bindString(4, entity.getMsgFrom());
        // Numeric fields such as the chat type are bound unconditionally, so this method never
        // stores them as NULL.
        stmt.bindLong(5, entity.getChatType());

        String msgProto = entity.getMsgProto();
        if (msgProto != null) {
            stmt.bindString(6, msgProto);
        }
        String msgBody=entity.getMsgBody();
        if(msgBody!=null){
            stmt.bindString(7, msgBody);
        }
        String createCst=entity.getCreateCST();
        // CREATECST is also NOT NULL, so, like the message id, it must be present for an insert to
        // succeed.
        if(createCst!=null){
            stmt.bindString(8, createCst);
        }

        // Each bind index is the property ordinal plus one: CONTENTTYPE has ordinal 8 and goes to
        // parameter 9, MSGTYPE (9) goes to 10 and STATE (10) goes to 11.
        stmt.bindLong(9, entity.getContentType());
        stmt.bindLong(10, entity.getMsgType());
        stmt.bindLong(11, entity.getState());
        String audioUrl=entity.getAudioUrl();
        if(audioUrl!=null){
            stmt.bindString(12, audioUrl);
        }
        String videoUrl=entity.getVideoUrl();
        if(videoUrl!=null){
            stmt.bindString(13, videoUrl);
        }
        // X, Y and SCALE are always bound as doubles and are never written as NULL.
        stmt.bindDouble(14, entity.getPosX());
        stmt.bindDouble(15, entity.getPosY());
        stmt.bindDouble(16, entity.getZoomScale());

        String label=entity.getLabel();
        if(label!=null){
            stmt.bindString(17, label);
        }

        String hid = entity.getHid();

        if(hid!= null)
        {
            stmt.bindString(18, hid);
        }

        String nickname = entity.getNickname();

        if(nickname!=null)
        {
            stmt.bindString(19, nickname);
        }
        // LOCALSTATUS at parameter 20 sits between the optional NICKNAME and PAYCREATER strings
        // and is always bound.
        stmt.bindLong(20, entity.getLocalStatus());

        String account = entity.getPayCreater();
        if(account!=null)
        {
            stmt.bindString(21, account);
        }

        String groupMemberJID = entity.getGroupMemberJid();
        if(groupMemberJID!=null)
        {
            stmt.bindString(22, groupMemberJID);
        }
        // TOTALTIME is the last column: parameter 23 here and cursor offset 22 when reading.
        stmt.bindLong(23, entity.getTotalTime());


    }

    @Override
    protected void readEntity(Cursor cursor, ChatRecord entity, int offset) {
        readChatRecordFields(cursor, entity, offset);
    }

    @Override
    protected ChatRecord readEntity(Cursor cursor, int offset) {
        return readChatRecord(cursor, offset);
    }

    /**
     * Rebuilds a record column by column from offset. String columns become null when the cursor
     * holds NULL, while integer and double columns are read directly through getInt, getLong and
     * getDouble with no null check.
     */
    protected ChatRecord readChatRecord(Cursor cursor, int offset) {
        ChatRecord entity = new ChatRecord();
        // This row id is the value chatRecordIdAfterInsert stored after the insert, so a loaded
        // record can be updated or deleted by it.
        entity.setRowId(cursor.getLong(offset+ 0));
        entity.setMsgId(cursor.isNull(offset+1)?null:cursor.getString(offset+1));
        entity.setMsgTo(cursor.isNull(offset+2)?null:cursor.getString(offset+2));
        entity.setMsgFrom(cursor.isNull(offset+3)?null:cursor.getString(offset+3));
        entity.setChatType(cursor.getInt(offset + 4));
        entity.setMsgProto(cursor.isNull(offset+5)?null:cursor.getString(offset+5));
        entity.setMsgBody(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCreateCST(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setContentType(cursor.getInt(offset + 8));
        // Offset 9 is MSGTYPE and offset 10 is STATE. This mirrors the table order and the
        // Properties ordinals.
        entity.setMsgType(cursor.getInt(offset + 9));
        entity.setState(cursor.getInt(offset + 10));
        entity.setAudioUrl(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setVideoUrl(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setPosX(cursor.getDouble(offset + 13));
        entity.setPosY(cursor.getDouble(offset + 14));
        entity.setZoomScale(cursor.getDouble(offset + 15));
        entity.setLabel(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));

        entity.setHid(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setNickname(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setLocalStatus(cursor.getInt(offset + 19));
        entity.setPayCreater(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setGroupMemberJid(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setTotalTime(cursor.getInt(offset + 22));

        return entity;
    }
    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return readChatRecordId(cursor, offset);
    }
    /**
     * Returns the _id at offset as the key; it is read with getLong and is not checked for NULL.
     */
    protected Long readChatRecordId(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    protected void readChatRecordFields(Cursor cursor, ChatRecord entity, int offset) {
    }

    @Override
    protected Long updateKeyAfterInsert(ChatRecord entity, long rowId) {
        return chatRecordIdAfterInsert(entity, rowId);
    }

    /**
     * Copies the id that SQLite assigned into the entity and returns it as the key. The entity
     * then no longer carries -1, and a later bind writes the real id to parameter 1.
     */
    protected Long chatRecordIdAfterInsert(ChatRecord entity, long rowId) {
        entity.setRowId(rowId);
        return rowId ;
    }

    @Override
    protected Long getKey(ChatRecord entity) {
        return getChatRecordId(entity);
    }

    /**
     * A null entity yields -1, the same value that marks a record not yet inserted.
     */
    protected Long getChatRecordId(ChatRecord entity) {
        if(entity != null)
        {
            return entity.getRowId();
        }
        else
        {
            return (long)-1;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }


}
