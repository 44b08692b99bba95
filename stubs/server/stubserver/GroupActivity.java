package stubserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in: one group activity (dinner group, expense share, sign-up) kept by the stand-in wallet
 * server (WalletServer). Amounts are in fen (cents), per person.
 */
public class GroupActivity {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public final String id, groupId, name, desc, created;
    public final LocalDateTime endDate;
    public final int type, maxNum;
    public final long amount;
    public final Account owner;
    /** 1 open, 2 finished (full or past its end), 3 closed. */
    public int status = 1;
    /** AA: the phones of the members who share it (the owner paid for all). */
    public final List<String> sharers = new ArrayList<>();
    /** The payers' sides of the payments. */
    public final List<Trade> payments = new ArrayList<>();

    public GroupActivity(String id, String groupId, String name, String desc, int type, long amount, int maxNum,
            LocalDateTime endDate, Account owner) {
        this.id = id;
        this.groupId = groupId;
        this.name = name;
        this.desc = desc;
        this.type = type;
        this.amount = amount;
        this.maxNum = maxNum;
        this.endDate = endDate;
        this.owner = owner;
        this.created = LocalDateTime.now().format(DATE);
    }

    int status() {
        if (status == 1 && endDate.isBefore(LocalDateTime.now())) {
            status = 2;
        }
        return status;
    }

    /** The wallet's notice to the group (msgType 2 made, 3 closed): bean/ChatRecord.GroupActivityInfo's keys. */
    JSONObject notice(int msgType) {
        return WalletServer.obj("msgType", msgType, "groupId", groupId, "activityId", id, "activityAmount", amount / 100.0,
                "activityName", name, "activityDesc", desc, "endDate", endDate.format(DATE), "participants",
                new JSONArray(sharers), "activityType", type, "ownerId", owner.userId, "ownerPhoneNum", owner.phone,
                "ownerName", owner.realName);
    }

    /** bean/ActivityInfo's keys. */
    JSONObject json() {
        return WalletServer.obj("activityId", id, "activityType", type, "activityAmount", amount / 100.0,
                "activityStatus", status(), "activityName", name, "activityDesc", desc, "createDate", created,
                "endDate", endDate.format(DATE), "activityMaxNum", maxNum, "groupId", groupId,
                "activityOwner", owner.userInfo());
    }
}
