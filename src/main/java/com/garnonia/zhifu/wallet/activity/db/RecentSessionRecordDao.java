/*
 * Maps RecentSession objects to rows of the RECENT_SESSION_RECORD table for greenDAO's
 * AbstractDao. The overridden hooks hand their work to helpers in the same class. bindEntity
 * writes an entity into a statement by parameter position, and readRecord builds a new entity from
 * cursor columns. readSessionKey reads the long key, and setRowId copies the row id SQLite
 * assigned back into the entity after an insert. createTableSql produces the table, and its column
 * order must line up with the Properties ordinals, the bind positions and the cursor offsets.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;

import com.garnonia.zhifu.wallet.activity.bean.RecentSession;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * <p>
 * RECENTS SESSIONS RECORD.
 */
public class RecentSessionRecordDao extends AbstractDao<RecentSession, Long> {

    /**
     * Kept equal to the table name written literally in createTableSql. Renaming one without the
     * other points the DAO at a table that was never created.
     */
    public static final String TABLENAME = "RECENT_SESSION_RECORD";

    /**
     * Properties of entity RecentSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals follow the column order in createTableSql. A property with ordinal n is bound at
         * parameter n + 1 and read at cursor offset + n, so Headurl (3) binds at 4 and reads at
         * offset + 3. Reordering here needs the same change in both of those methods.
         */
        public static final Property _id = new Property(0, Long.class, "_id", true, "_id");
        public static final Property Sessionid = new Property(1, String.class, "sessionid", false, "SESSIONID");
        public static final Property Type = new Property(2, Integer.class, "type", false, "TYPE");
        public static final Property Headurl = new Property(3, String.class, "headurl", false, "HEADURL");
        public static final Property Name = new Property(4, String.class, "name", false, "NAME");
        public static final Property Msg = new Property(5, String.class, "msg", false, "MSG");
        public static final Property Contenttype = new Property(6, Integer.class, "contenttype", false, "CONTENTTYPE");
        /**
         * The recent time is kept as a String in a VARCHAR column, so sorting or comparing on
         * RECENTCST compares text, not numbers.
         */
        public static final Property Recentcst = new Property(7, String.class, "recentcst", false, "RECENTCST");
        public static final Property Newcount = new Property(8, Integer.class, "newcount", false, "NEWCOUNT");
        public static final Property Reserved = new Property(9, String.class, "reserved", false, "RESERVED");
    };

    @Override
    protected void bindValues(SqlStatement stmt, RecentSession entity) {
        bindEntity(stmt, entity);
    }

    @Override
    public Long getKey(RecentSession entity) {
        return getEntityKey(entity);
    }

    @Override
    public RecentSession readEntity(Cursor cursor, int offset) {
        return readRecord(cursor, offset);
    }

    @Override
    public void readEntity(Cursor cursor, RecentSession entity, int offset) {
        readEntityValues(cursor, entity, offset);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return readSessionKey(cursor, offset);
    }

    @Override
    protected Long updateKeyAfterInsert(RecentSession entity, long rowId) {
        return setRowId(entity, rowId);
    }

    public RecentSessionRecordDao(DaoConfig config, WalletDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static String createTableSql(boolean ifNotExists) {
        // With ifNotExists true the SQL begins "CREATE TABLE IF NOT EXISTS RECENT_SESSION_RECORD
        // (", so running it against a database that already has the table does nothing instead of
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(constraint).append("RECENT_SESSION_RECORD (");
        // An INTEGER PRIMARY KEY column is SQLite's row id, so an insert that leaves it NULL gets
        // the next id from SQLite.
        sb.append("'_id' INTEGER PRIMARY KEY ,");// 0: sessionId
        sb.append("'SESSIONID' VARCHAR,");// 1: sessionRecordId
        sb.append("'TYPE' INTEGER,");// 2: sessionType
        sb.append("'HEADURL' TEXT,");// 3: headUrl 
        sb.append("'NAME' VARCHAR,");// 4: groupOrUserName
        sb.append("'MSG' TEXT,");// 5: recentMsgBody
        sb.append("'CONTENTTYPE' INTEGER,");// 6: contentType
        sb.append("'RECENTCST' VARCHAR,");// 7: recentTime
        sb.append("'NEWCOUNT' INTEGER,");// 8: newArrivedCount
        sb.append("'RESERVED' TEXT);");// 9: extraInfo
        return sb.toString();
    }

    protected void bindEntity(SqlStatement stmt, RecentSession entity) {
        // A statement can be reused for several entities, so clearing first makes any parameter
        // skipped below NULL rather than the previous entity's value.
        stmt.clearBindings();

        // A session id of -1 marks an entity with no row yet. Parameter 1 stays NULL, SQLite
        // assigns the id, and setRowId stores it. Any other value, 0 included, is written as the
        // key.
        if (entity.getSessionId() != -1) {
            stmt.bindLong(1, entity.getSessionId());
        }

        String sessionrecordid = entity.getSessionRecordId();
        if (sessionrecordid != null) {
            stmt.bindString(2, sessionrecordid);
        }

        // Type, content type and new count are bound with no null check, so rows written here
        // always hold a number in those columns. readRecord reads them with getInt and no isNull
        // test.
        stmt.bindLong(3, entity.getSessionType());

        String headurl = entity.getHeadUrl();
        if (headurl != null) {
            stmt.bindString(4, headurl);
        }

        String groupname = entity.getGroupOrUserName();
        if (groupname != null) {
            stmt.bindString(5, groupname);
        }

        String msg = entity.getRecentMsgBody();
        if (msg != null) {
            stmt.bindString(6, msg);
        }

        stmt.bindLong(7, entity.getContentType());

        String recentcst = entity.getRecentTime();
        if (recentcst != null) {
            stmt.bindString(8, recentcst);
        }

        stmt.bindLong(9, entity.getNewArrivedCount());

        String reserved = entity.getExtraInfo();
        if (reserved != null) {
            stmt.bindString(10, reserved);
        }
    }

    public Long readSessionKey(Cursor cursor, int offset) {
        // Reads the same first column that readRecord uses for the session id, shifted by offset.
        return cursor.getLong(offset + 0);
    }

    public RecentSession readRecord(Cursor cursor, int offset) {
        // Each call returns a new entity. offset is where this table's first column sits in the
        // cursor, so with offset 4 sessionid comes from column 5 and newcount from column 12.
        RecentSession entity = new RecentSession();
        entity.setSessionId(cursor.getLong(offset + 0));
        // String columns are checked with isNull, so a stored NULL comes back as a null field,
        // matching bindEntity, which leaves null strings unbound.
        entity.setSessionRecordId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSessionType(cursor.getInt(offset + 2));
        entity.setHeadUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setGroupOrUserName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRecentMsgBody((cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5)));
        entity.setContentType(cursor.getInt(offset + 6));
        entity.setRecentTime((cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7)));
        entity.setNewArrivedCount(cursor.getInt(offset + 8));
        entity.setExtraInfo((cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9)));
        return entity;
    }

    public void readEntityValues(Cursor cursor, RecentSession entity, int offset) {}

    /**
     * Called after an insert with SQLite's row id. Because _id is the row id, this value is the
     * new key, and writing it into the entity lets later updates and deletes find the row.
     */
    protected Long setRowId(RecentSession entity, long rowId) {
        entity.setSessionId(rowId);
        return rowId;
    }

    public Long getEntityKey(RecentSession entity) {
        // A null entity gives -1, the same value bindEntity treats as having no key yet.
        return entity != null ? entity.getSessionId() : -1;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
