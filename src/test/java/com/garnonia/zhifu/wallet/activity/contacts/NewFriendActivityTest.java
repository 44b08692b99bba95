/*
 * Drives the new-friend screen end to end against a second XMPP connection opened for another
 * phone. Each test signs the app's user in, sends a friend request or a group invitation from the
 * other connection, waits until the app's packet router has queued it, then opens the screen and
 * accepts the top row. Packets that reach the other connection are collected in a shared list, so
 * a test can wait for the app's reply, such as its subscribed presence. The contacts test also
 * adds a listener to the app's own connection that blocks its packet handling at a chosen packet
 * while the main looper runs, so a page reload overlaps with saving.
 */
package com.garnonia.zhifu.wallet.activity.contacts;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupChatActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupTest;
import com.garnonia.zhifu.wallet.activity.modules.home.ContactPageTest;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.GroupIQPacket;
import org.jivesoftware.smack.packet.GroupMessage;
import org.jivesoftware.smack.packet.GroupPresence;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.GroupActivity;

/** Requests from a second user (a plain client on the stand-in IM server) to the app's user. */
@RunWith(RobolectricTestRunner.class)
public class NewFriendActivityTest {
    /**
     * Used both for the login in setup and for the extra user the contacts test registers.
     */
    private static final String PASSWORD = "24681357";
    /**
     * The app user's bare JID, built from the lower-cased user id and the server domain; requests
     * are addressed to it and the app's replies are matched by a from address starting with it.
     */
    private String me;
    private String phone;
    private XMPPConnection other;
    /**
     * Written from connection callbacks while the test thread streams over it inside await, hence
     * a copy-on-write list; every extra device in a test adds to it as well.
     */
    private final List<Packet> received = new CopyOnWriteArrayList<>();

    @After
    public void logOut() {
        // Clears the session so a later test's login does not find this user still signed in.
        AppUtils.clearLocalSession();
    }

    @Before
    public void twoUsers() throws Exception {
        phone = AppFixture.newPhone();
        AppFixture.login(phone, PASSWORD);
        // Read only after login, since it needs the current user that login leaves in AppState.
        me = AppState.getInstance().getCurrentUser().getUserId().toLowerCase() + "@" + AppFixture.xmpp().getDomain();
        // The other phone's device reports each packet it receives into received.
        other = AppFixture.imDevice(AppFixture.newPhone(), received::add);
    }

    /** Opens the screen as the contacts page does, and accepts its first (newest) request. */
    private ListView acceptFirst(String shown) {
        // setup() takes the screen through create, start and resume, as the contacts page would
        // launch it.
        NewFriendActivity screen = Robolectric.buildActivity(NewFriendActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listview_newfriend);
        // Rows are filled after the screen is resumed, so the first child is waited for before it
        // is read.
        AppFixture.await(() -> list.getChildCount() > 0);
        // The top row must show the given text with the accept label, proving it is the newest
        // request before its button is clicked.
        assertEquals(shown + " | 接受 |", AppFixture.visibleText(list.getChildAt(0)));
        list.getChildAt(0).findViewById(R.id.newfriend_item_btn).performClick();
        return list;
    }

    @Test
    public void friendRequestShowsAndIsAccepted() throws Exception {
        // Sends a roster subscription from the other device to the app user, with a display name
        // and a group.
        new Roster(other).createEntry(new RosterPacket(), me, "李四", new String[] {"friends"});
        // Strips the resource, so "a@b/c" becomes "a@b", the form the app's subscriber entries
        // carry.
        String him = other.getUser().split("/")[0];
        // The screen is opened only once the group listener holds a subscriber for this JID;
        // opening earlier could show no row.
        AppFixture.await(() -> PacketRouter.getInstance().getGroupListener().getSubers().stream().anyMatch(s -> him.equals(s.roster.getJid())));

        ListView list = acceptFirst("李四 | 请求添加你为好友");
        // Accepting must make the app send a subscribed presence from its own JID; startsWith
        // allows for the resource after it.
        AppFixture.await(() -> received.stream().anyMatch(p -> p instanceof Presence
                && ((Presence) p).getType() == Presence.Type.subscribed && p.getFrom().startsWith(me)));
        // Runs main-thread work posted after the reply, such as the row refresh, before the label
        // is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("已添加", ((Button) list.getChildAt(0).findViewById(R.id.newfriend_item_btn)).getText().toString());
        // A click on the accepted row itself, not its button, must start a one-to-one chat.
        list.getChildAt(0).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    /** Waits without running the main looper, as a device's busy main thread would. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void twoAcceptedFriendsStayOnTheContactsPageAndInTheDatabase() throws Exception {
        // Opened before any request so that its list exists and is reloaded while the requests are
        // handled.
        ListView contacts = ContactPageTest.openContacts(AppState.getInstance().getHomeActivity())
                .findViewById(R.id.listview_personinfo);
        // A local phone, shadowing the field, for a third user who will also send a request.
        String phone = AppFixture.newPhone();
        AppFixture.wallet().addUser(phone, "王五", "110101199003074477", PASSWORD, "135790");
        // This device's packets also land in received.
        XMPPConnection wang = AppFixture.imDevice(phone, received::add);
        String wangJid = wang.getUser().split("/")[0];
        // The device in the first slot sends first, so the other device's request is the newest:
        // row 0 on the screen, and row 1 is this first one.
        for (XMPPConnection device : new XMPPConnection[] {wang, other}) {
            new Roster(device).createEntry(new RosterPacket(), me, "", new String[] {"friends"});
            String him = device.getUser().split("/")[0];
            // Each request must be queued by the app before the next is sent, which fixes the
            // order of the rows.
            AppFixture.await(() -> PacketRouter.getInstance().getGroupListener().getSubers().stream().anyMatch(s -> him.equals(s.roster.getJid())));
        }
        // On a device the contacts page reloads whenever the main thread gets to it. Here it does
        // while the app's packet handling is held just after 王五's roster entry came in, before
        // the entry's details are answered and saved.
        CountDownLatch hold = new CountDownLatch(1);
        AtomicBoolean held = new AtomicBoolean();
        // Matches only roster packets that carry the third user's item; the first match blocks the
        // delivering call for up to ten seconds, holding the app's handling of that entry.
        XmppConnectionManager.getInstance(null).getConnection().addPacketListener(packet -> {
            // compareAndSet lets only the first matching packet block, and flips held so the test
            // knows the hold has begun.
            if (held.compareAndSet(false, true)) {
                try {
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared.
                    Thread.currentThread().interrupt();
                }
            }
        }, packet -> packet instanceof RosterPacket && ((RosterPacket) packet).getRosterItems().stream()
                .anyMatch(item -> wangJid.equals(item.getUser())));
        // Accepts the newest request first, the one from the device in the field.
        ListView requests = acceptFirst("李四 | 请求添加你为好友");
        waitFor(() -> !WalletDbManager.getInstance().loadRosterMembers().isEmpty()); // 李四 saved, the reload waiting
        // Row 1 is the older request; accepting it produces the roster packet the listener holds.
        requests.getChildAt(1).findViewById(R.id.newfriend_item_btn).performClick();
        // Polls without idling the looper, so the contacts reload posted earlier is still queued
        // when the hold begins.
        waitFor(held::get);
        // Runs that reload now, while the held entry is neither answered nor saved; the page must
        // still end with both friends.
        shadowOf(getMainLooper()).idle();
        // Releases the held packet so its entry is handled and saved.
        hold.countDown();
        for (XMPPConnection device : new XMPPConnection[] {other, wang}) { // each takes the app's request back
            // Each device confirms the subscription the app sent when its request was accepted.
            new Roster(device).sendSubscribePresence(me, Presence.Type.subscribed);
        }

        AppFixture.await(() -> AppFixture.visibleText(contacts).contains("李四") && AppFixture.visibleText(contacts).contains("王五"));
        // Exactly two roster rows: neither friend lost nor saved twice.
        AppFixture.await(() -> WalletDbManager.getInstance().loadRosterMembers().size() == 2);
    }

    @Test
    public void groupInvitationIsAcceptedAndOpensTheGroup() throws Exception {
        // Both packets are kept so the server's replies can be matched by their packet ids.
        GroupIQPacket create = new GroupIQPacket();
        GroupPresence enter = new GroupPresence(Presence.Type.available);
        // The other device creates a group and enters it; the app's user is not yet a member.
        new RosterGroup(other).createGroup(create, enter, new GroupIQPacket.NodeRequestItem("1", "周末饭局"), "周末饭局");
        // Waits for the reply to the enter presence; the create reply is then read and get() fails
        // the test if it never came.
        AppFixture.await(() -> received.stream().anyMatch(p -> p.getPacketID().equals(enter.getPacketID())));
        // The group's node name from the server's reply to the create request is the group id used
        // below.
        String group = received.stream().filter(p -> p.getPacketID().equals(create.getPacketID())).findFirst()
                .map(p -> ((GroupIQPacket) p).getNodeItem().getNodeName()).get();
        new RosterGroup(other).inviteFriendToGroup(new GroupMessage(), group, new GroupMessage.InviteItem("一起吃饭", me));
        // The screen is opened only once the app's chat listener has queued an invitation for this
        // group.
        AppFixture.await(() -> PacketRouter.getInstance().getChatMessageListener().getMucInvitations().stream().anyMatch(i -> group.equals(i.jid)));

        ListView list = acceptFirst("周末饭局 | 李四邀请你加入群聊");
        // The button's label must change to the added state and the button then be disabled.
        AppFixture.await(() -> ((Button) list.getChildAt(0).findViewById(R.id.newfriend_item_btn))
                .getText().toString().equals("已添加"));
        assertFalse(list.getChildAt(0).findViewById(R.id.newfriend_item_btn).isEnabled());
        // A click on the row starts the group chat with the group serialized under "group_info".
        list.getChildAt(0).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(group, ((GroupInfo) chat.getSerializableExtra("group_info")).getGroupId());
        // the app's user is known in the group by his real name: his activity lists under it
        AppFixture.wallet().activities.put("R" + phone, new GroupActivity("R" + phone, group, "共读围城", "", 1, 3000, 20,
                LocalDateTime.now().plusDays(1), AppFixture.wallet().users.get(phone)));
        // Opens that group's chat and clicks the header's right-hand area, which starts the group
        // info screen.
        GroupTest.openChat((GroupInfo) chat.getSerializableExtra("group_info"))
                .findViewById(R.id.headtitleplus_nextParentLayout).performClick();
        // Takes the screen the click started.
        Activity info = AppFixture.startNext();
        // Two members: the creator and the app user who accepted.
        AppFixture.await(() -> "2人".equals(((TextView) info.findViewById(R.id.textview_group_info_groupnummembers)).getText().toString()));
        info.findViewById(R.id.linearlayout_group_info_gotoactivity).performClick();
        // The info screen's activity link starts the group's activity list.
        ListView activities = AppFixture.startNext().findViewById(R.id.listview_group_activitylist);
        AppFixture.await(() -> activities.getAdapter().getCount() == 3); // between the list's header and footer
        // Position 1 is the only activity row; it begins with the title and the organizer's name
        // as the wallet fixture stores it.
        assertTrue(AppFixture.visibleText(activities.getAdapter().getView(1, null, activities)).startsWith("共读围城 | 测试用户 |"));
    }
}
