/*
 * Stores group activity records (ActivityInfo) in GROUP_ACTIVITY_RECORD_V2, keyed by the activity
 * id string. Writing depends on DAO state: the GROUPID column is filled from the groupId field set
 * through setGroupId, not from the entity. So setGroupId must be called with the target group
 * before rows are inserted or updated, and that value applies to every row bound until it is
 * changed. Reading puts the stored group id back into the entity; the owner is stored as text
 * taken from the owner's person data and rebuilt as a UserInfo on load.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.Cursor;

import com.garnonia.zhifu.wallet.activity.bean.ActivityInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class GroupActivityDao extends AbstractDao<ActivityInfo, String> {

    public static final String TABLENAME = "GROUP_ACTIVITY_RECORD_V2";

    /**
     * The group id written into every bound row; it is null until setGroupId is called.
     */
    private String groupId;

    public static class Properties {
        public final static Property AID = new Property(0, String.class, "aid", true, "AID");
        public final static Property TYPE = new Property(1, Integer.class, "type", false, "TYPE");
        public final static Property AMOUNT = new Property(2, Double.class, "amount", false, "AMOUNT");
        public final static Property STATUS = new Property(3, Integer.class, "status", false, "STATUS");
        public final static Property NAME = new Property(4, String.class, "name", false, "NAME");
        public final static Property DESC = new Property(5, String.class, "desc", false, "DESC");
        public final static Property CREATEDATE = new Property(6, String.class, "createdate", false, "CREATEDATE");
        public final static Property ENDDATE = new Property(7, String.class, "enddate", false, "ENDDATE");
        public final static Property MAXNUM = new Property(8, Integer.class, "maxmum", false, "MAXNUM");
        public final static Property GROUPID = new Property(9, String.class, "gid", false, "GROUPID");
        public final static Property OWNERINFO = new Property(10, String.class, "ownerinfo", false, "OWNERINFO");
    }

    /**
     * Changing this between two inserts places them in different groups, e.g. setGroupId("g1")
     * then an insert, setGroupId("g2") then another insert.
     */
    public void setGroupId(String gid) {
        this.groupId = gid;
    }

    public GroupActivityDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    public static String createTableSql(boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // GROUPID is the only NOT NULL column besides the key, which is why the groupId field must
        // be set before a write.
        return "CREATE TABLE " + constraint + "GROUP_ACTIVITY_RECORD_V2 (" +
                "AID VARCHAR PRIMARY KEY," + // 0: aid
                "TYPE INTEGER," + // 1: type
                "AMOUNT DOUBLE," + // 2: amount
                "STATUS INTEGER," + // 3: status
                "NAME VARCHAR," + // 4: name
                "DESC TEXT," + // 5: desc
                "CREATEDATE VARCHAR," + // 6: createDate
                "ENDDATE VARCHAR," + // 7: endDate
                "MAXNUM INTEGER," + // 8: maxnum
                "GROUPID VARCHAR NOT NULL," + // 9: groupID
                "OWNERINFO TEXT);"; // 10: owner infomation
    }

    @Override
    protected void bindValues(SqlStatement stmt, ActivityInfo entity) {
        bindGroupActivity(stmt, entity);
    }

    protected void bindGroupActivity(SqlStatement stmt, ActivityInfo entity) {
        stmt.clearBindings();

        // Type, amount, status and max number are always bound as numbers, so rows written here
        // never hold NULL in those columns.
        stmt.bindString(1, entity.getActivityId());
        stmt.bindLong(2, entity.getActivityType());
        stmt.bindDouble(3, entity.getActivityAmount());
        stmt.bindLong(4, entity.getActivityStatus());

        String name = entity.getActivityName();
        if (name != null) {
            stmt.bindString(5, name);
        }
        String desc = entity.getActivityDesc();
        if (desc != null) {
            stmt.bindString(6, desc);
        }
        String cDate = entity.getCreateDate();
        if (cDate != null) {
            stmt.bindString(7, cDate);
        }
        String eDate = entity.getEndDate();
        if (eDate != null) {
            stmt.bindString(8, eDate);
        }

        stmt.bindLong(9, entity.getMaxNum());
        // This binds the DAO's groupId, so a group id held on the entity itself is not what gets
        // stored.
        stmt.bindString(10, groupId);

        // Owner text is written only when both the owner and its person data exist; otherwise
        // OWNERINFO stays NULL and is read back as a null owner.
        if (entity.getActivityOwner() != null && entity.getActivityOwner().getPersonData() != null) {
            stmt.bindString(11, entity.getActivityOwner().getPersonData().toString());
        }

    }

    @Override
    protected void readEntity(Cursor cursor, ActivityInfo entity, int offset) {
        readGroupActivityFields(cursor, entity, offset);
    }

    /**
     * Builds the entity from offsets 0 to 10 of the row. String columns come back null for NULL,
     * while numeric ones are read directly through getInt and getDouble.
     */
    protected ActivityInfo readGroupActivity(Cursor cursor, int offset) {
        ActivityInfo entity = new ActivityInfo();

        entity.setActivityId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setActivityType(cursor.getInt(offset + 1));
        entity.setActivityAmount(cursor.getDouble(offset + 2));
        entity.setActivityStatus(cursor.getInt(offset + 3));
        entity.setActivityName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setActivityDesc(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreateDate(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setEndDate(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMaxNum(cursor.getInt(offset + 8));
        entity.setGroupId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // The stored owner text is passed to the UserInfo constructor, the reverse of the toString
        // call used when binding.
        entity.setActivityOwner(cursor.isNull(offset + 10) ? null : new UserInfo(cursor.getString(offset + 10)));

        return entity;
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        return readGroupActivityId(cursor, offset);
    }

    protected String readGroupActivityId(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    protected ActivityInfo readEntity(Cursor cursor, int offset) {
        return readGroupActivity(cursor, offset);
    }

    @Override
    protected String updateKeyAfterInsert(ActivityInfo entity, long rowId) {
        return groupActivityKeyAfterInsert(entity, rowId);
    }

    protected void readGroupActivityFields(Cursor cursor, ActivityInfo entity, int offset) {
    }

    /**
     * The activity id string is the key, so the row id from the insert is discarded and null is
     * returned.
     */
    protected String groupActivityKeyAfterInsert(ActivityInfo entity, long rowId) {
        return null;
    }

    @Override
    protected String getKey(ActivityInfo entity) {
        return getGroupActivityId(entity);
    }

    /**
     * A null entity gives a null key.
     */
    protected String getGroupActivityId(ActivityInfo entity) {
        if (entity != null) {
            return entity.getActivityId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
