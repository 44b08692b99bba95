/*
 * Runs the app's group screens under Robolectric while the user's friends act as separate XMPP
 * clients. Each friend device passes every packet it receives into the shared `received` list, and
 * the helpers poll that list with `await` to learn what the app sent. `friend` sets up a mutual
 * roster subscription with the logged-in user, so a user must be logged in first. `group` has an
 * owner device create, name and fill a group, then accepts the app user's invitation. The tests
 * cover building, renaming and leaving a group, message fan-out to members, and the member list
 * with its sections, search and member cards; `received` is never cleared in this class.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.startNext;
import static com.garnonia.zhifu.wallet.activity.AppFixture.visibleText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PresenceHolder;
import com.garnonia.zhifu.wallet.activity.modules.youqian.YouQianActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.GroupIQPacket;
import org.jivesoftware.smack.packet.GroupMessage;
import org.jivesoftware.smack.packet.GroupPresence;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Account;
import stubserver.GroupActivity;

/**
 * The group jobs: the app's user and two friends, each on a device of their own (plain clients of
 * the smack core stand-in), on the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    /** What the friends' devices receive. */
    public static final List<Packet> received = new CopyOnWriteArrayList<Packet>();

    public static String bare(XMPPConnection c) {
        // Keeps the part before the first '/', so "li@host/res" becomes "li@host".
        return c.getUser().split("/")[0];
    }

    /** The wallet account of the user on this device. */
    public static Account account(XMPPConnection device) {
        // Finds the account whose lower-cased userId followed by '@' starts the device's bare jid;
        // get() throws NoSuchElementException if no wallet user matches.
        return AppFixture.wallet().users.values().stream()
                .filter(a -> bare(device).startsWith(a.userId.toLowerCase() + "@")).findFirst().get();
    }

    /** A new user on another device, who becomes the logged-in app user's friend. */
    public static XMPPConnection friend(String name) throws Exception {
        String phone = AppFixture.newPhone();
        AppFixture.wallet().addUser(phone, name, "110101199003074477", "24681357", "135790");
        // Every packet this device receives is appended to the shared `received` list, which is
        // how the tests observe it.
        XMPPConnection friend = AppFixture.imDevice(phone, received::add);
        // The app user's bare jid, read from AppState; this is why a login must come before any
        // friend is made.
        String me = AppState.getInstance().getCurrentJid().split("/")[0];
        String him = bare(friend);
        // The friend asks to add the app user to the "friends" roster group under the name 张三.
        new Roster(friend).createEntry(new RosterPacket(), me, "张三", new String[] {"friends"});
        PresenceHolder presences = PacketRouter.getInstance().getGroupListener();
        // The request has to reach the app's presence listener before the app can answer it.
        await(() -> presences.getSubers().stream().anyMatch(s -> him.equals(s.roster.getJid())));
        presences.sendSubscribeResponse(him, true);
        presences.notifySuberAllowed(him);
        // The friend confirms in return, completing the subscription in both directions.
        new Roster(friend).sendSubscribePresence(me, Presence.Type.subscribed);
        // Waits until the app lists the friend as a both-way roster member carrying the real name
        // given to the wallet.
        await(() -> PacketRouter.getInstance().getConnectionListener().getBothRosterMembers().stream()
                .anyMatch(m -> him.equals(m.getJid()) && name.equals(m.getRealName())));
        return friend;
    }

    /** The group the invitation to this device names, once it came. */
    public static String awaitInvitation(XMPPConnection device) {
        String to = bare(device);
        // An invitation is a Message addressed to this device whose body contains "<invite".
        await(() -> received.stream().anyMatch(p -> p instanceof Message && String.valueOf(p.getTo()).startsWith(to)
                && String.valueOf(((Message) p).getBody()).contains("<invite")));
        // The group jid is the bare sender of the first such message; because `received` only
        // grows, the earliest invitation to this device wins.
        return received.stream().filter(p -> p instanceof Message && String.valueOf(p.getTo()).startsWith(to)
                && String.valueOf(((Message) p).getBody()).contains("<invite")).findFirst().get().getFrom().split("/")[0];
    }

    /** The list's row at this position, as the list shows it, clicked. */
    public static void clickRow(ListView list, int position, int view) {
        // Builds a fresh row from the adapter with no recycled view and clicks its child, so the
        // row's click handler runs without the list having to lay the row out.
        list.getAdapter().getView(position, null, list).findViewById(view).performClick();
    }

    /**
     * A group the owner's device builds and names, with the app's user (who accepts the invitation
     * as the new-friend list does) and the other devices in it; its jid.
     */
    public static String group(String name, XMPPConnection owner, XMPPConnection... others) throws Exception {
        // This request's packet id is how the owner's reply is found below.
        GroupIQPacket create = new GroupIQPacket();
        String ownerName = account(owner).realName;
        new RosterGroup(owner).createGroup(create, new GroupPresence(Presence.Type.available),
                new GroupIQPacket.NodeRequestItem("1", name), ownerName);
        await(() -> received.stream().anyMatch(p -> create.getPacketID().equals(p.getPacketID())));
        // The reply carries the same packet id, and its node name is the new group's jid.
        String group = ((GroupIQPacket) received.stream().filter(p -> create.getPacketID().equals(p.getPacketID()))
                .findFirst().get()).getNodeItem().getNodeName();
        // Sets the room name through the group's configuration field.
        new RosterGroup(owner).setGroupSetting(new GroupIQPacket(), group,
                "<field var=\"muc#roomconfig_roomname\"><value>" + name + "</value></field>");
        List<String> invited = new ArrayList<String>();
        // The app user is invited first, ahead of the other devices.
        invited.add(AppState.getInstance().getCurrentJid().split("/")[0]);
        for (XMPPConnection other : others) {
            invited.add(bare(other));
        }
        new RosterGroup(owner).inviteFriendToGroup(new GroupMessage(), group,
                new GroupMessage.InviteItem("", invited.toArray(new String[0])));
        // Each other device waits for its invitation and joins; the presence sent from "group/..."
        // to that device confirms the join.
        for (XMPPConnection other : others) {
            awaitInvitation(other);
            new RosterGroup(other).agreeToJoinGroup(new GroupPresence(Presence.Type.available), group, "");
            await(() -> received.stream().anyMatch(p -> p instanceof Presence && String.valueOf(p.getFrom()).startsWith(group + "/")
                    && String.valueOf(p.getTo()).startsWith(bare(other))));
        }
        // The app user's invitation must first be recorded by the chat message listener, since
        // GroupManager accepts it from there.
        await(() -> PacketRouter.getInstance().getChatMessageListener().getMucInvitations().stream().anyMatch(i -> group.equals(i.jid)));
        GroupManager.getInstance().agreeToJoinGroup(group, "张三");
        // A presence from "group/张三" shows that the app user joined under that nickname.
        await(() -> received.stream().anyMatch(p -> p instanceof Presence && String.valueOf(p.getFrom()).equals(group + "/张三")));
        return group;
    }

    /** The group list page of the friends screen. */
    private static GroupListFragment groupPage(YouQianActivity youqian) {
        // Idling the main looper commits the page switch, so the fragment can then be found by its
        // tag.
        youqian.jumpToPage(YouQianActivity.FRAG_IDX_GROUP);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (GroupListFragment) youqian.getSupportFragmentManager().findFragmentByTag(YouQianActivity.FRAG_TAG_GROUP);
    }

    /** The group chat the app opened last, its input box focused as on a device. */
    public static GroupChatActivity openChat() {
        // Takes the activity the app started last and casts it, so the caller must have just
        // opened a group chat.
        return focused((GroupChatActivity) startNext());
    }

    /** The chat of this group, as the group list opens it. */
    public static GroupChatActivity openChat(GroupInfo group) {
        // The group travels in the "group_info" extra, as the group list passes it.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class).putExtra("group_info", group);
        return focused(Robolectric.buildActivity(GroupChatActivity.class, open).setup().get());
    }

    private static GroupChatActivity focused(GroupChatActivity chat) {
        // Focus goes to the input box group_chatinfo, as it would be on a device.
        shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.group_chatinfo));
        return chat;
    }

    @Test
    public void namedGroupIsCreatedJoinedListedRenamedAndLeft() throws Exception {
        // Logging in first gives AppState the current jid that `friend` and `group` read.
        String phone = AppFixture.newPhone();
        AppFixture.login(phone, "24681357");
        XMPPConnection li = friend("李四");
        XMPPConnection wang = friend("王五");
        // The controller is kept so that the friends screen can be paused and resumed later.
        ActivityController<YouQianActivity> youqian = Robolectric.buildActivity(YouQianActivity.class).setup();
        GroupListFragment groups = groupPage(youqian.get());

        // build a group: its name and two friends picked from the roster
        groups.getView().findViewById(R.id.button_group_setup).performClick();
        SetUpGroupDetailActivity setup = (SetUpGroupDetailActivity) startNext();
        setup.findViewById(R.id.button_group_addnewmember).performClick();
        GroupContactActivity contacts = (GroupContactActivity) startNext();
        ListView friends = contacts.findViewById(R.id.listview_group_contact_frilist);
        // Three rows: the two friends plus the list's footer.
        await(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 3); // two friends and the footer
        clickRow(friends, 0, R.id.linearlayout_group_contact_item);
        clickRow(friends, 1, R.id.linearlayout_group_contact_item);
        contacts.findViewById(R.id.imagebutton_group_contact_confirm).performClick();
        // Hands the contact picker's result to the setup screen by hand, since the test drives
        // both screens itself.
        shadowOf(setup).receiveResult(contacts.getIntent(), shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        // Both picked friends appear among the group's members.
        assertEquals("李四 | 王五 |", visibleText(setup.findViewById(R.id.linearlayout_group_members)));
        ((EditText) setup.findViewById(R.id.edittext_group_setup_name)).setText("周末聚餐");
        setup.findViewById(R.id.button_group_setupcomplete).performClick();
        // The setup screen finishes once the group is created and the invitations are sent.
        await(setup::isFinishing);

        // the friends are invited and join; the group list shows it
        String group = awaitInvitation(li);
        assertEquals(group, awaitInvitation(wang));
        new RosterGroup(li).agreeToJoinGroup(new GroupPresence(Presence.Type.available), group, "李四");
        new RosterGroup(wang).agreeToJoinGroup(new GroupPresence(Presence.Type.available), group, "王五");
        youqian.pause().resume();
        ListView list = groups.getView().findViewById(R.id.listview_group_groupitemlist);
        // Only the one new group is listed.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(visibleText(list.getAdapter().getView(0, null, list)).contains("周末聚餐"));

        // its chat, its info: three members; renamed
        list.performItemClick(null, 0, 0);
        GroupChatActivity chat = openChat();
        chat.findViewById(R.id.headtitleplus_nextParentLayout).performClick();
        GroupInfoActivity info = (GroupInfoActivity) startNext();
        TextView count = info.findViewById(R.id.textview_group_info_groupnummembers);
        // Three members: the app user and the two friends who joined.
        await(() -> "3人".equals(count.getText().toString()));
        // its activities name their owner by the name he is known by in the group
        AppFixture.wallet().activities.put("G" + phone, new GroupActivity("G" + phone, group, "周日爬山", "", 1, 3000, 20,
                LocalDateTime.now().plusDays(1), AppFixture.wallet().users.get(phone)));
        info.findViewById(R.id.linearlayout_group_info_gotoactivity).performClick();
        ListView activities = startNext().findViewById(R.id.listview_group_activitylist);
        // Three rows: the list's header, the one activity and the footer, so the activity is at
        // index 1.
        await(() -> activities.getAdapter().getCount() == 3); // between the list's header and footer
        assertTrue(visibleText(activities.getAdapter().getView(1, null, activities)).startsWith("周日爬山 | 测试用户 |"));
        info.findViewById(R.id.linearlayout_group_info_groupname).performClick();
        GroupModifyNameActivity rename = (GroupModifyNameActivity) startNext();
        ((EditText) rename.findViewById(R.id.edittext_group_modifygroupname)).setText("周日聚餐");
        // The title bar's next button submits the new name.
        rename.findViewById(R.id.headtitleplus_nextParentLayout).performClick();
        await(rename::isFinishing);
        // Passes the rename screen's result back to the info screen, which then shows the new
        // name.
        shadowOf(info).receiveResult(rename.getIntent(), shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
        assertEquals("周日聚餐", ((TextView) info.findViewById(R.id.textview_group_info_groupname)).getText().toString());
        // A message carrying the new name must reach a friend's device.
        await(() -> received.stream().anyMatch(p -> p instanceof Message && String.valueOf(((Message) p).toXML()).contains("周日聚餐")));

        // a member leaves: the count follows; then the app's user leaves too
        new RosterGroup(wang).exitGroup(new GroupPresence(Presence.Type.unavailable), group);
        await(() -> "2人".equals(count.getText().toString()));
        info.findViewById(R.id.button_group_info_exitgroup).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(info::isFinishing);
        // Passing the info screen's result to the chat makes the chat finish, and the group is
        // removed from the local database.
        shadowOf(chat).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertTrue(chat.isFinishing());
        assertNull(WalletDbManager.getInstance().getGroup(group));
    }

    @Test
    public void textVoiceAndPictureReachEveryMember() throws Exception {
        AppFixture.login(AppFixture.newPhone(), "24681357");
        XMPPConnection li = friend("李四");
        XMPPConnection wang = friend("王五");
        // Li owns the group and Wang joins it; the app user joins by accepting the invitation.
        String group = group("周末聚餐", li, wang);
        // the group that the app's user joined by invitation is in his group list
        ListView groups = groupPage(Robolectric.buildActivity(YouQianActivity.class).setup().get()).getView()
                .findViewById(R.id.listview_group_groupitemlist);
        // The group the user joined by invitation is the only row.
        await(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1);
        groups.performItemClick(null, 0, 0);
        GroupChatActivity chat = openChat();

        ((EditText) chat.findViewById(R.id.group_chatinfo)).setText("大家好");
        chat.findViewById(R.id.group_chat_sendMsgbtn).performClick();
        // a photo from the camera
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "image.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        chat.findViewById(R.id.button_chat_more_camera).performClick();
        // Delivers RESULT_OK for the camera intent with no data, so the picture has to come from
        // the file written above.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, null);
        // a recording: held, then let go
        chat.findViewById(R.id.button_chat_more_voice).performClick();
        View record = chat.findViewById(R.id.ImageButton_activity_pay_voice_record);
        // Time strings are taken just before and just after the press, so the recording's name is
        // covered even if the clock ticks between them.
        String[] names = {ResourceLoader.currentTimeString(), null}; // the recording's name: the time it starts
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        names[1] = ResourceLoader.currentTimeString();
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        for (String name : names) { // what the microphone recorded (the recorder writes nothing here)
            // Both candidate files get an AMR header, since the recorder writes nothing here.
            Files.write(new File(ResourceLoader.buildAudioPath(name + ".amr")).toPath(), "#!AMR\n".getBytes("UTF-8"));
        }

        // Each of the three messages, text first, then the image and audio tags by body prefix,
        // must reach both Li and Wang.
        for (String body : new String[] {"大家好", "<imgurl>", "<audiourl>"}) {
            for (XMPPConnection member : new XMPPConnection[] {li, wang}) {
                await(() -> received.stream().anyMatch(p -> p instanceof Message && String.valueOf(p.getTo()).startsWith(bare(member))
                        && String.valueOf(((Message) p).getBody()).startsWith(body)));
            }
        }
        // a member's answer reaches the app's user
        Message answer = new Message();
        // A groupchat message from Li to the group, with content type 0 and a creation time in
        // milliseconds as packet properties.
        answer.setType(Message.Type.groupchat);
        answer.setTo(group);
        answer.setBody("收到");
        answer.setProperty("contentType", 0);
        answer.setProperty("createCST", String.valueOf(System.currentTimeMillis()));
        li.sendPacket(answer);
        ListView rows = chat.findViewById(R.id.group_chatlist);
        // Five rows: the header, then the text, photo and voice messages and Li's answer.
        await(() -> rows.getAdapter().getCount() == 5); // the pull-to-refresh header and four rows
        // Row 1 is the first message sent, the text.
        String first = visibleText(rows.getAdapter().getView(1, null, rows));
        assertTrue(first, first.endsWith("大家好 |"));
        // with the sender's name, once the chat has its members
        await(() -> "李四 | 收到 |".equals(visibleText(rows.getAdapter().getView(4, null, rows))));
    }

    @Test
    public void memberListHasSectionsSearchAndCards() throws Exception {
        AppFixture.login(AppFixture.newPhone(), "24681357");
        XMPPConnection li = friend("李四");
        // Zhao has an account and a device, but `friend` is not called, so he is not in the app
        // user's roster.
        String zhaoPhone = AppFixture.newPhone();
        AppFixture.wallet().addUser(zhaoPhone, "赵六", "110101199003074477", "24681357", "135790");
        XMPPConnection zhao = AppFixture.imDevice(zhaoPhone, received::add);
        GroupInfo group = new GroupInfo();
        // Li owns the group, and Zhao and the app user are members.
        group.setGroupId(group("周末聚餐", li, zhao));
        group.setGroupName("周末聚餐");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class).putExtra("group_info", group);
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, open).setup().get();
        // Three members: Li, Zhao and the app user.
        await(() -> "3人".equals(((TextView) info.findViewById(R.id.textview_group_info_groupnummembers)).getText().toString()));
        info.findViewById(R.id.linearlayout_group_info_member).performClick();

        // the owner first, then a section per letter of the names' pinyin
        GroupMemberListActivity members = (GroupMemberListActivity) startNext();
        ListView list = members.findViewById(R.id.listview_group_member_memlist);
        await(() -> list.getAdapter() != null);
        String[] rows = new String[3];
        for (int i = 0; i < 3; i++) {
            rows[i] = visibleText(list.getAdapter().getView(i, null, list));
        }
        // The first 9 characters, "群主 | 李四 |", show the owner Li first, tagged as owner; the rest
        // of the row is not compared.
        assertEquals("群主 | 李四 |", rows[0].substring(0, 9));
        // The app user's row comes under section C, ahead of Z.
        assertTrue(rows[1].startsWith("C | 测试用户 |"));
        // Zhao's row has section letter Z and shows his phone number.
        assertEquals("Z | 赵六 | " + zhaoPhone + " |", rows[2]);
        // searched by pinyin: no sections
        ((EditText) members.findViewById(R.id.edittext_group_member_search)).setText("zhao");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("赵六 | " + zhaoPhone + " |", visibleText(list.getAdapter().getView(0, null, list)));

        // a member who is no friend: added as one
        list.performItemClick(null, 0, 0);
        GroupMemberInfoActivity card = (GroupMemberInfoActivity) startNext();
        // Zhao is not a friend, so his card hides the send-message button.
        assertEquals(View.GONE, card.findViewById(R.id.group_chat_memberinfo_send).getVisibility());
        // The invite button sends a subscribe presence to Zhao's device and closes the card.
        card.findViewById(R.id.group_chat_memberinfo_invite).performClick();
        await(card::isFinishing);
        await(() -> received.stream().anyMatch(p -> p instanceof Presence && ((Presence) p).getType() == Presence.Type.subscribe
                && String.valueOf(p.getTo()).startsWith(bare(zhao))));
        // a friend: a message to him
        ((EditText) members.findViewById(R.id.edittext_group_member_search)).setText("");
        list.performItemClick(null, 0, 0);
        card = (GroupMemberInfoActivity) startNext();
        card.findViewById(R.id.group_chat_memberinfo_send).performClick();
        // The send button opens a one-to-one chat with Li's bare jid in the "chatTo" extra.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bare(li), chat.getStringExtra("chatTo"));
    }
}
