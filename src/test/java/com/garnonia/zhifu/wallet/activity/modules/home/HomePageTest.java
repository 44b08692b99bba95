/*
 * Checks the friends screen's conversation list against real IM traffic: each test logs a fresh
 * user in, makes two friends who send three messages between them, and waits until the local
 * database counts all three as unread. The fields home, li and wang are set in the @Before method
 * and shared by every test, and the @After method clears the local session so the next test starts
 * logged out. Tests reach the list through frontPage() and find rows with row(), and they check
 * the unread counts, opening a chat, search, and swipe-to-delete, both on screen and in
 * WalletDbManager.
 */
package com.garnonia.zhifu.wallet.activity.modules.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.modules.youqian.YouQianActivity;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.ChatMessage;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    /**
     * Used for the logged-in user and for every friend made by friend(), so one value serves both
     * sides.
     */
    static final String PASSWORD = "24681357";
    private HomeActivity home;
    private XMPPConnection li, wang;

    /** The logged-in user's jid. */
    static String me() {
        // The bare jid is the lowercased user id, "@", and the IM server's domain. Friends send
        // their subscriptions and messages to this address, so it needs a user to be logged in
        // first.
        return AppState.getInstance().getCurrentUser().getUserId().toLowerCase() + "@" + AppFixture.xmpp().getDomain();
    }

    /** A second user on the IM server beside the app, and a friend of the app's user (both ways). */
    static XMPPConnection friend(String name) throws Exception {
        // The friend is registered on the wallet stub, then connected as a separate IM device
        // whose packet handler ignores everything.
        String phone = AppFixture.newPhone();
        AppFixture.wallet().addUser(phone, name, "110101199003071234", PASSWORD, "135790");
        XMPPConnection other = AppFixture.imDevice(phone, packet -> { });
        // A full jid is user@domain/resource, so splitting on "/" leaves the bare jid that the
        // roster and the recent-session table use as the key.
        String jid = other.getUser().split("/")[0];
        // The friend sends its subscription first and the app answers true, which makes the
        // friendship two-way. The wait only ends once the app's two-way roster holds this jid with
        // the given real name, so the messages sent later are not from a stranger.
        new Roster(other).sendSubscribePresence(me(), Presence.Type.subscribed);
        PacketRouter.getInstance().getGroupListener().sendSubscribeResponse(jid, true);
        AppFixture.await(() -> PacketRouter.getInstance().getConnectionListener().getBothRosterMembers().stream()
                .anyMatch(m -> m.getJid().equals(jid) && name.equals(m.getRealName())));
        return other;
    }

    /**
     * Sends a plain text body with contentType 0 from the friend's connection to the app user's
     * bare jid, as one peer-to-peer message.
     */
    private static void say(XMPPConnection from, String text) throws Exception {
        ChatMessage message = new ChatMessage();
        message.setBody(new ChatMessage.TextOrEmojiBody(text));
        message.setProperty("contentType", 0);
        new Chat(from, me(), null).sendP2PMessage(message);
    }

    @After
    public void logOut() {
        AppUtils.clearLocalSession();
    }

    @Before
    public void twoConversations() throws Exception {
        // A new phone number for each test keeps sessions and unread counts from earlier tests out
        // of the list.
        home = AppFixture.login(AppFixture.newPhone(), PASSWORD);
        li = friend("李四");
        wang = friend("王五");
        say(li, "你好");
        say(wang, "在吗");
        say(li, "晚上一起吃饭");
        // li sends two messages and wang sends one, so the unread counts add up to 3. Waiting for
        // that sum makes sure every message is stored before any list is read.
        AppFixture.await(() -> WalletDbManager.getInstance().loadRecentSessions().stream().mapToInt(s -> s.getNewArrivedCount()).sum() == 3);
    }

    private ListView frontPage() {
        // The bubble opens YouQianActivity, and AppFixture.startNext() hands over that started
        // screen. The wait for two children matches one row per sender, not one per message.
        home.findViewById(R.id.bubble_youqian).performClick();
        YouQianActivity youqian = (YouQianActivity) AppFixture.startNext();
        ListView list = youqian.findViewById(R.id.home_frontpage_listview);
        AppFixture.await(() -> list.getChildCount() == 2);
        return list;
    }

    /**
     * Searches only the rows that are laid out and returns the first one whose visible text
     * contains the name. It returns null if no such row is shown, and callers use that result
     * without checking it.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppFixture.visibleText(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void showsRecentSessionsWithUnreadCountsAndOpensAChat() {
        ListView list = frontPage();
        // A row reads as unread count | HH:mm time | name | last message. li's row therefore shows
        // 2 and its later message, and wang's row shows 1.
        assertTrue(AppFixture.visibleText(row(list, "李四")).matches("2 \\| \\d\\d:\\d\\d \\| 李四 \\| 晚上一起吃饭 \\|"));
        assertTrue(AppFixture.visibleText(row(list, "王五")).matches("1 \\| \\d\\d:\\d\\d \\| 王五 \\| 在吗 \\|"));

        row(list, "李四").performClick();
        // Tapping a row starts ChatActivity, and that also sets li's stored unread count back to
        // 0. The count is looked up by bare jid.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(0, WalletDbManager.getInstance().getRecentSession(li.getUser().split("/")[0]).getNewArrivedCount());
    }

    @Test
    public void searchFiltersTheList() {
        ListView list = frontPage();
        ((EditText) list.getRootView().findViewById(R.id.edit_search_person)).setText("wang");
        AppFixture.await(() -> list.getChildCount() == 1);
        assertTrue(AppFixture.visibleText(list).contains("王五"));
    }

    @Test
    public void swipeDeleteRemovesOne() {
        ListView list = frontPage();
        View row = row(list, "王五");
        long now = SystemClock.uptimeMillis();
        // A left swipe of 100 px: down at x=300, moved to x=200 after 50 ms, and released there at
        // 100 ms. The y stays at 20, inside the row. The swipe must make the row's delete button
        // visible.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 200, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 200, 20, 0));
        View delete = row.findViewById(R.id.home_frontpage_item_del);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AppFixture.await(() -> list.getChildCount() == 1);
        assertTrue(AppFixture.visibleText(list).contains("李四"));
        // Deleting a row removes the session from the database as well, so looking up wang's bare
        // jid returns null.
        assertNull(WalletDbManager.getInstance().getRecentSession(wang.getUser().split("/")[0]));
    }
}
