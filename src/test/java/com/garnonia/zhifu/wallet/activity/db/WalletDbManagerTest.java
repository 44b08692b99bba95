/*
 * Checks that the logged-in user's IM database keeps roster members, chat records, groups, group
 * members and recent sessions across a close and a reopen. The test writes through the lazily
 * opened instance, which takes the user from AppState, then closes it. It reopens the database
 * explicitly with the same user id and create time and reads everything back through getInstance.
 * Closing both before and after each test keeps one test's open database out of the next.
 */
package com.garnonia.zhifu.wallet.activity.db;

import static org.junit.Assert.assertEquals;

import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.message.AppState;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The logged-in user's encrypted IM database: opened lazily, and again at login (TaskResultHandler). */
@RunWith(RobolectricTestRunner.class)
public class WalletDbManagerTest {

    @Before // also: an earlier test's session may have left it open
    @After
    public void closeDb() {
        WalletDbManager.close();
    }

    @Test
    public void imRecordsSurviveReopeningWithTheLoginKey() {
        User me = new User();
        me.setUserId("u9");
        me.setCreateTime("2015-03-04 05:06:07");
        // The first getInstance below opens the database for this user, and the explicit open()
        // later is given the same id and create time. The test relies on both opens reaching the
        // same stored data.
        AppState.getInstance().setLoggedInUser(me);
        WalletDbManager db = WalletDbManager.getInstance();

        UserProfile friend = new UserProfile();
        friend.setJid("u7@im");
        friend.setName("小李");
        db.saveRosterMembers(Collections.singletonList(friend));
        ChatRecord record = new ChatRecord();
        record.setMsgId("m1");
        record.setMsgFrom("u7@im");
        record.setMsgTo("u9@im");
        record.setCreateCST("2015-06-01 10:00:00");
        record.setMsgBody("你好");
        record.setMsgType(3);
        record.setState(4);
        db.saveChatRecord(record);
        GroupInfo group = new GroupInfo();
        group.setGroupId("g1");
        group.setGroupName("饭团");
        db.saveGroup(group);
        GroupMemberInfo member = new GroupMemberInfo();
        member.setJid("u7@im");
        db.saveGroupMembers("g1", Collections.singletonList(member));
        // Both saves use the same session id, and the reads at the end expect a single row holding
        // the later body. So saveOrUpdateRecentSession has to replace the earlier row, not add a
        // second one.
        for (String body : new String[] { "早", "晚" }) {
            RecentSession session = new RecentSession();
            session.setSessionRecordId("u7@im");
            session.setRecentMsgBody(body);
            db.saveOrUpdateRecentSession(session);
        }
        // Closing here means the reads below only pass if the data was written to storage and the
        // reopen can read it.
        WalletDbManager.close();

        // The test expects open to return 0 when it reopens with the id and create time the lazy
        // open took from AppState.
        assertEquals(0, WalletDbManager.open("u9", me.getCreateTime()));
        db = WalletDbManager.getInstance();
        assertEquals("小李", db.loadRosterMembers().get(0).getName());
        ChatRecord loaded = db.queryChatRecords("u7@im", -1, 10).get(0);
        assertEquals("你好", loaded.getMsgBody());
        assertEquals(3, loaded.getMsgType());
        assertEquals(4, loaded.getState());
        assertEquals("饭团", db.getGroup("g1").getGroupName());
        assertEquals("u7@im", db.getGroupMembers("g1").get(0).getJid());
        // One session with body 晚 is expected: the second save replaced the first.
        List<RecentSession> sessions = db.loadRecentSessions();
        assertEquals(1, sessions.size());
        assertEquals("晚", sessions.get(0).getRecentMsgBody());
    }
}
