/*
 * Drives the app's IM side end to end. Each test logs a fresh user in through AppFixture, which
 * also brings up IM, and plays the other party with plain XMPP connections from
 * AppFixture.imDevice; every packet those connections receive lands in the received list. Checks
 * then look at the PacketRouter singleton's listeners and holders, at the rows WalletDbManager
 * stores, and at the packets the other device gets. That work completes on other threads, so
 * checks wait through AppFixture.await instead of asserting at once.
 */
package com.garnonia.zhifu.wallet.activity.messaging.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.audio.PictureDisposer;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioPlayer;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioRegistry;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgHolder;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgUiNotifier;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.image.ImageLoader;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.FileNames;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupManager;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.token.processor.FileUploader;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.ChatMessage;
import org.jivesoftware.smack.packet.GroupIQPacket;
import org.jivesoftware.smack.packet.GroupMessage;
import org.jivesoftware.smack.packet.GroupPresence;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Account;
import stubserver.Trade;

/**
 * The IM jobs of PacketRouter as MyApp creates it: the app's user against a second user, who is a
 * plain client of the smack core stand-in (another device), on the stand-in XMPP server.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketRouterTest {
    /**
     * Devices add to this list while the test thread streams over it, and the copy-on-write list
     * lets both happen without a ConcurrentModificationException.
     */
    private final List<Packet> received = new CopyOnWriteArrayList<Packet>();
    private final PacketRouter router = PacketRouter.getInstance();
    /**
     * Set by login() and reused by tests that open a second connection for the app's own account.
     */
    private String myPhone;

    /** Logs a new user in through the app (and so to IM); the user's jid. */
    private String login() {
        myPhone = AppFixture.newPhone();
        AppFixture.login(myPhone, "24681357");
        // The jid is derived from the server's account for the phone, not from the app, so tests
        // can compare it with what the app stores.
        return jid(AppFixture.wallet().users.get(myPhone));
    }

    private static String jid(Account a) {
        // Bare jid form, with the user id lower-cased and no resource. For example, user id U12 on
        // domain im gives u12@im.
        return a.userId.toLowerCase() + "@" + AppFixture.xmpp().getDomain();
    }

    private XMPPConnection device(String phone) throws Exception {
        // Every packet this connection receives is appended to the shared received list.
        return AppFixture.imDevice(phone, received::add);
    }

    private static String bare(XMPPConnection c) {
        // Drops the resource: u7@im/phone gives u7@im, the form the test compares with stored
        // jids.
        return c.getUser().split("/")[0];
    }

    private Packet awaitReceived(Predicate<Packet> wanted) {
        // Waits until a matching packet has arrived, then returns the first match in arrival
        // order. When several packets match, the oldest is returned, not the newest.
        AppFixture.await(() -> received.stream().anyMatch(wanted));
        return received.stream().filter(wanted).findFirst().get();
    }

    @Test
    public void rosterIsFetchedAfterImLoginAndStored() throws Exception {
        String me = login();
        // while the network is gone, the user makes friends on another device
        AppFixture.xmpp().dropConnections();
        // Waits until the server no longer counts the app's user as online, so the roster changes
        // below happen while the app is away.
        AppFixture.await(() -> !AppFixture.xmpp().isOnline(me));
        String friendPhone = AppFixture.newPhone();
        XMPPConnection friend = device(friendPhone);
        // A second connection for the app's own phone, so the friendship is made on the server
        // without the app seeing it.
        XMPPConnection otherDevice = device(myPhone);
        // The entry plus a subscribed presence from each side make the friendship mutual. The
        // await below watches for the roster push that shows subscription both.
        new Roster(otherDevice).createEntry(new RosterPacket(), bare(friend), "李四", new String[] {"friends"});
        new Roster(friend).sendSubscribePresence(bare(otherDevice), Presence.Type.subscribed);
        new Roster(otherDevice).sendSubscribePresence(bare(friend), Presence.Type.subscribed);
        String friendJid = bare(friend);
        // Item types are compared as text through String.valueOf, so a null type simply gives no
        // match.
        AppFixture.await(() -> received.stream().anyMatch(p -> p instanceof RosterPacket && ((RosterPacket) p)
                .getRosterItems().stream().anyMatch(i -> "both".equals(String.valueOf(i.getItemType())))));
        otherDevice.disconnect();
        // the network is back: the app logs in to IM again and fetches the roster
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits until the stored roster holds the friend with his phone number filled in. That
        // only happens once the member details have been fetched after the roster itself.
        AppFixture.await(() -> WalletDbManager.getInstance().loadRosterMembers().stream()
                .anyMatch(m -> friendJid.equals(m.getJid()) && friendPhone.equals(m.getPhoneNum())));
        // The connection listener's in-memory roster agrees with the server that the subscription
        // is both.
        assertEquals("both", router.getConnectionListener().getRosterMemberByJid(friendJid, null).getSubscription());

        // A one-element array lets the anonymous callback hand its result to the test thread,
        // since a captured local must be effectively final.
        List<RosterPacket.RosterInfo>[] found = new List[1];
        // Looks users up by the mobilephone field. onError is left empty, so a failure only shows
        // as the await below timing out.
        router.getConnectionListener().queryRosterInfo("mobilephone", friendPhone, new RosterManager.RosterQueryCallback() {
            public void onResult(List<RosterPacket.RosterInfo> infos) {
                found[0] = infos;
            }

            public void onError(Exception e) {
            }
        });
        AppFixture.await(() -> found[0] != null);
        // The result carries a user name without a domain; appending the domain must give the
        // friend's bare jid.
        assertEquals(friendJid, found[0].get(0).getUserName() + "@" + AppFixture.xmpp().getDomain());
    }

    @Test
    public void friendRequestIsAcceptedAndBothRostersShowIt() throws Exception {
        // The friend's connection exists before the app logs in, and the request itself is sent
        // only after login.
        XMPPConnection friend = device(AppFixture.newPhone());
        String me = login();
        String him = bare(friend);
        new Roster(friend).createEntry(new RosterPacket(), me, "张三", new String[] {"friends"});
        // The PresenceHolder returned by getGroupListener keeps incoming subscription requests,
        // read through getSubers.
        PresenceHolder presences = router.getGroupListener();
        // Waits for both the held request and a recent session for the requester, whose content
        // type is then expected to be 3.
        AppFixture.await(() -> presences.getSubers().stream().anyMatch(s -> him.equals(s.roster.getJid()))
                && WalletDbManager.getInstance().getRecentSession(him) != null);
        assertEquals(3, WalletDbManager.getInstance().getRecentSession(him).getContentType());

        // accepted as the new-friend list does; the friend's app approves back
        assertTrue(presences.sendSubscribeResponse(him, true));
        presences.notifySuberAllowed(him);
        // The friend's device must first see the app's subscribed presence before it approves
        // back.
        AppFixture.await(() -> received.stream().anyMatch(p -> p instanceof Presence
                && ((Presence) p).getType() == Presence.Type.subscribed));
        new Roster(friend).sendSubscribePresence(me, Presence.Type.subscribed);
        // Once both sides have sent subscribed, the listener lists the friend among
        // getBothRosterMembers.
        AppFixture.await(() -> router.getConnectionListener().getBothRosterMembers().stream()
                .anyMatch(m -> him.equals(m.getJid())));
        // Cleared so the roster answer awaited next cannot be an earlier push.
        received.clear();
        // An empty roster request from the friend. The server's answer is expected to list the
        // app's user with subscription both.
        friend.sendPacket(new RosterPacket());
        AppFixture.await(() -> received.stream().anyMatch(p -> p instanceof RosterPacket && ((RosterPacket) p)
                .getRosterItems().stream().anyMatch(i -> me.equals(i.getUser()) && "both".equals(String.valueOf(i.getItemType())))));
    }

    @Test
    public void textMessageIsStoredReceiptedAndAnswered() throws Exception {
        XMPPConnection friend = device(AppFixture.newPhone());
        String me = login();
        String him = bare(friend);
        MsgHolder messages = router.getChatMessageListener();
        List<ChatRecord> shown = new CopyOnWriteArrayList<ChatRecord>();
        // Registered with the friend's jid as target, and the test expects the friend's messages
        // to reach onMessage.
        MsgHolder.addChatNotifier(new MsgUiNotifier() { // the chat screen with the friend
            public void onMessage(ChatRecord msg) {
                shown.add(msg);
            }

            public void onSync() {
            }

            public String getTargetName() {
                return him;
            }
        });
        // sendMsg returns the stored record; its row id is used below to read the record again.
        ChatRecord sent = messages.sendMsg("李四", "你好", him, "0", 0);
        AppFixture.await(() -> received.stream().anyMatch(p -> p instanceof Message && "你好".equals(((Message) p).getBody())));
        // Rereads the sent record by row id until its local status becomes 1, after the friend has
        // the text.
        AppFixture.await(() -> messages.getRecordById(String.valueOf(sent.getRowId())).getLocalStatus() == 1);

        ChatMessage answer = new ChatMessage();
        answer.setBody(new ChatMessage.TextOrEmojiBody("在呢"));
        // Content type 0 and createCST as epoch milliseconds in text are the properties this test
        // gives every incoming chat message.
        answer.setProperty("contentType", 0);
        answer.setProperty("createCST", String.valueOf(System.currentTimeMillis()));
        new Chat(friend, me, "t1").sendP2PMessage(answer);
        AppFixture.await(() -> shown.stream().anyMatch(r -> "在呢".equals(r.getMsgBody())));
        RecentSession session = WalletDbManager.getInstance().getRecentSession(him);
        assertEquals("在呢", session.getRecentMsgBody());
        // The recent session holds the latest body and a count of one, since only the answer came
        // from the friend.
        assertEquals(1, session.getNewArrivedCount());

        // Within the latest ten, the sent text comes before the answer, so the list runs oldest
        // first.
        List<ChatRecord> history = messages.fetchLatestMsgs(10, him);
        assertEquals("你好", history.get(0).getMsgBody());
        assertEquals("在呢", history.get(1).getMsgBody());
    }

    @Test
    public void publicAccountListIsFetched() {
        // Derived from a new phone so the search in stored accounts matches only this test's
        // account.
        String id = "pub" + AppFixture.newPhone();
        // Added on the server before login, so the list fetched at IM login already includes it.
        AppFixture.xmpp().addPublicAccount(id, "钱包助手", "账户动态", "");
        login();
        // Waits first on the connection listener's in-memory lookup, then on the database.
        AppFixture.await(() -> router.getConnectionListener().getPublicAccountById(id) != null);
        // stored after the listeners hear of it
        AppFixture.await(() -> WalletDbManager.getInstance().loadPublicAccounts().stream().anyMatch(a -> id.equals(a.getAccId())));
    }

    @Test
    public void pendingTransferIsMarkedPaidByTheTradeQuery() throws Exception {
        // The payee: the record's sender jid is built from this account.
        Account friend = AppFixture.wallet().addUser(AppFixture.newPhone(), "李四", "110101199003074477", "24681357", "135790");
        String phone = AppFixture.newPhone();
        HomeActivity home = AppFixture.login(phone, "24681357");
        Account mine = AppFixture.wallet().users.get(phone);
        // A trade on the logged-in user's server account. Its id is the one the chat record's body
        // names, and it is what the trade query must find.
        Trade paid = new Trade("T" + phone, mine, "04100010010000", "04", 2, 1000, friend.userInfo(), "20250101 10:00:00");
        mine.trades.add(paid);
        // the transfer's chat record, stored while the trade was still pending (status 4)
        ChatRecord pending = new ChatRecord();
        pending.setMsgId("m" + phone);
        pending.setMsgFrom(jid(friend));
        pending.setMsgTo(jid(mine));
        pending.setCreateCST(String.valueOf(System.currentTimeMillis()));
        pending.setContentType(7);
        pending.setMsgType(100);
        // The body is Base64 of a JSON object with the trade id, the friend's user id as target
        // and transStatus 4. The trade id appears nowhere else in the record.
        pending.setMsgBody(Base64.encodeToString(("{\"msgType\":1,\"transId\":\"" + paid.id + "\",\"DCFlag\":\"C\",\"targetId\":\""
                + friend.userId + "\",\"transStatus\":\"4\",\"transAmount\":10}").getBytes(), Base64.DEFAULT));
        MsgHolder messages = router.getChatMessageListener();
        // saveMsg gives the record the row id that the await below reads back.
        messages.saveMsg(pending);

        AppState.getInstance().getLoggedInUser().setAuthLevel("B"); // as opening payment (a bound card) does
        new ChatRecordChecker.ValidityCheckThread(home).start(); // as the wallet page does on resume
        // Waits until the stored record's contentType changes from 7 to 8, which the test takes as
        // the record being marked paid.
        AppFixture.await(() -> messages.getRecordById(String.valueOf(pending.getRowId())).getContentType() == 8);
    }

    @Test
    public void logoutClearsTheCaches() throws Exception {
        String phone = AppFixture.newPhone();
        XMPPConnection friend = device(phone);
        String me = login();
        new Roster(friend).createEntry(new RosterPacket(), me, "张三", new String[] {"friends"});
        PresenceHolder presences = router.getGroupListener();
        // Waits until the request is held before answering it.
        AppFixture.await(() -> !presences.getSubers().isEmpty());
        presences.sendSubscribeResponse(bare(friend), true);
        // the member's details are in: the answer that stores them comes no more after the logout
        AppFixture.await(() -> WalletDbManager.getInstance().loadRosterMembers().stream()
                .anyMatch(m -> bare(friend).equals(m.getJid()) && phone.equals(m.getPhoneNum())));
        // Before the logout the member is in the in-memory roster; the asserts below repeat the
        // same lookup afterwards.
        assertNotNull(router.getConnectionListener().getRosterMemberByJid(bare(friend), null));

        // The asserts follow with no await, so clearLocalSession must empty the held requests, the
        // roster and the ready flag before it returns.
        AppUtils.clearLocalSession();
        assertTrue(presences.getSubers().isEmpty());
        assertNull(router.getConnectionListener().getRosterMemberByJid(bare(friend), null));
        assertFalse(router.getConnectionListener().isRosterReady());
    }

    @Test
    public void groupInvitationAndRoomNotesAreStored() throws Exception {
        XMPPConnection owner = device(AppFixture.newPhone());
        XMPPConnection guest = device(AppFixture.newPhone());
        String me = login();
        // another user's app creates a group, names it and invites the app's user and a guest
        new RosterGroup(owner).createGroup(new GroupIQPacket(), new GroupPresence(Presence.Type.available),
                new GroupIQPacket.NodeRequestItem("1", "聚餐"), "聚餐");
        // The server assigns the group's node name, and the test only learns it from the owner's
        // reply that carries a node item.
        String group = ((GroupIQPacket) awaitReceived(p -> p instanceof GroupIQPacket && ((GroupIQPacket) p).getNodeItem() != null))
                .getNodeItem().getNodeName();
        // Names the group through a room-config field built by name(); the same call renames it
        // again later.
        new RosterGroup(owner).setGroupSetting(new GroupIQPacket(), group, name("聚餐"));
        // One invitation names both the app's user and the guest.
        new RosterGroup(owner).inviteFriendToGroup(new GroupMessage(), group, new GroupMessage.InviteItem("一起吃饭", me, bare(guest)));
        MsgHolder messages = router.getChatMessageListener();
        AppFixture.await(() -> messages.getMucInvitations().stream().anyMatch(i -> group.equals(i.jid))
                && WalletDbManager.getInstance().getRecentSession(group) != null); // its session is stored last
        // The invitation is also kept as an invite record of type muc for this group.
        assertEquals(group, WalletDbManager.getInstance().queryInviteRecordsByType("muc").get(0).getJid());
        assertEquals(3, WalletDbManager.getInstance().getRecentSession(group).getContentType());

        // accepted as the new-friend list does; the group list is fetched and stored
        GroupManager.getInstance().agreeToJoinGroup(group, "张三");
        // The join shows as a presence whose resource is the nickname the app joined with.
        AppFixture.await(() -> received.stream().anyMatch(p -> p instanceof Presence && String.valueOf(p.getFrom()).endsWith("/张三")));
        // The group list is fetched explicitly after joining, and the group row is awaited after
        // that fetch.
        GroupManager.getInstance().retrieveGroups();
        AppFixture.await(() -> WalletDbManager.getInstance().getGroup(group) != null);

        // Three room events follow: the guest joins, the owner renames and the guest leaves.
        // Exactly three records of the types passed below are awaited.
        new RosterGroup(guest).agreeToJoinGroup(new GroupPresence(Presence.Type.available), group, "王五");
        new RosterGroup(owner).setGroupSetting(new GroupIQPacket(), group, name("周末聚餐"));
        new RosterGroup(guest).exitGroup(new GroupPresence(Presence.Type.unavailable), group);
        AppFixture.await(() -> WalletDbManager.getInstance().queryChatRecordsByType(group, 10, 11, 12, 13).size() == 3);
        // The stored group name follows the last rename.
        assertEquals("周末聚餐", WalletDbManager.getInstance().getGroup(group).getGroupName());
    }

    private static String name(String groupName) {
        // A single text-single data-form field, muc#roomconfig_roomname, whose value is the group
        // name.
        return "<field var=\"muc#roomconfig_roomname\" type=\"text-single\"><value>" + groupName + "</value></field>";
    }

    @Test
    public void pictureAndVoiceGoThroughTheFileStore() throws Exception {
        XMPPConnection friend = device(AppFixture.newPhone());
        String me = login();
        String him = bare(friend);
        MsgHolder messages = router.getChatMessageListener();
        HomeActivity home = (HomeActivity) AppState.getInstance().getHomeActivity();
        // what the chat screen with the friend does: its send key, its listener, its handlers, its
        // picture disposer
        ResourceLoader.defaultRecordKey = "0";
        List<ChatRecord> got = new CopyOnWriteArrayList<ChatRecord>();
        // Filters on msgFrom, so only what the friend sends back is counted.
        MsgHolder.addChatNotifier(new MsgUiNotifier() {
            public void onMessage(ChatRecord msg) {
                if (him.equals(msg.getMsgFrom())) {
                    got.add(msg);
                }
            }

            public void onSync() {
            }

            public String getTargetName() {
                return him;
            }
        });
        List<Object> screen = new CopyOnWriteArrayList<Object>();
        // A one-element array lets the handler, made before the disposer, reach it once it is
        // assigned.
        PictureDisposer[] pictures = new PictureDisposer[1];
        // Runs on the main looper. A message with what 2 carrying a FileUploader is dispatched
        // with a new pending record for the friend, and the object of every message is kept in
        // screen.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.what == 2 && msg.obj instanceof FileUploader) { // a picture was taken
                    pictures[0].dispatchRecord(msg.obj, messages.createPredictSendMsg(him, 1, "", "李四", "0"));
                }
                screen.add(msg.obj);
            }
        };
        List<BitmapDrawable> shown = new CopyOnWriteArrayList<BitmapDrawable>();
        // This loader only records finished loads; the first drawable is later checked for the
        // photo's width.
        pictures[0] = ResourceLoader.createPictureDisposer(handler, new ImageLoader() {
            public void display(String uri, ImageView view) {
            }

            public void onLoadingStarted(String uri, ImageView view) {
            }

            public void onLoadingFailed(String uri, ImageView view) {
            }

            public void onLoadingComplete(String uri, ImageView view, BitmapDrawable drawable) {
                shown.add(drawable);
            }

            public void onLoadingCancelled(String uri, ImageView view) {
            }
        });

        // a photo from the camera, on the device's external storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 64 by 48 bitmap; its width 64 is checked again after the round trip through the file
        // store.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Written as image.jpg in external storage, where this test expects the disposer to pick
        // up the camera result.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "image.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // openCamera comes before onActivityResult, with request code 1, RESULT_OK and no data
        // intent.
        pictures[0].openCamera(home);
        pictures[0].onActivityResult(home, 1, Activity.RESULT_OK, null, PictureDisposer.UploadType.H2H);
        // a recording
        FileUploader voice = ResourceLoader.getAudioProcessor(handler);
        String recording = ResourceLoader.currentTimeString();
        byte[] amr = "#!AMR\n recorded voice".getBytes("UTF-8");
        // The recording is written to the path built from its time string before onResInfo names
        // it, and the duration of 3 goes into the static registry first.
        Files.write(new File(ResourceLoader.buildAudioPath(recording)).toPath(), amr);
        AudioRegistry.lastRecordDuration = 3;
        voice.onResInfo(recording);
        // attachRecord pairs the upload with a new pending record for the friend.
        voice.attachRecord(messages.createPredictSendMsg(him, 2, "", "李四", "0"));

        // both arrive with the keys of the file store; the friend sends them back
        Message picture = (Message) awaitReceived(p -> p instanceof Message && String.valueOf(((Message) p).getBody()).startsWith("<imgurl>"));
        Message speech = (Message) awaitReceived(p -> p instanceof Message && String.valueOf(((Message) p).getBody()).startsWith("<audiourl>"));
        // The file-store key is the audio url up to its first dot, so abc.amr gives abc. The bytes
        // stored under that key must equal the recording.
        String voiceKey = MsgHolder.extractAudioUrl(speech.getBody()).split("\\.")[0];
        assertArrayEquals(amr, AppFixture.wallet().files.get(voiceKey));
        // Each message goes back with the same body and contentType, so the app downloads what it
        // uploaded.
        for (Message m : new Message[] {picture, speech}) {
            ChatMessage back = new ChatMessage();
            back.setBody(m.getBody());
            back.setProperty("contentType", m.getProperty("contentType"));
            back.setProperty("createCST", String.valueOf(System.currentTimeMillis()));
            new Chat(friend, me, "t2").sendP2PMessage(back);
        }
        // got holds the picture first and the voice second, in send order, and the indexes below
        // rely on that.
        AppFixture.await(() -> got.size() == 2);

        // the app downloads them as the chat screen shows and plays them
        pictures[0].showImage(got.get(0).getMsgBody(), new ImageView(home));
        ResourceLoader.playChatAudio(handler, got.get(1));
        AppFixture.await(() -> !shown.isEmpty() && screen.stream().anyMatch(o -> o instanceof AudioPlayer));
        assertEquals(64, shown.get(0).getBitmap().getWidth());
        // the player is made before the download ends: the file is read once it is whole
        File heard = new File(ImageCategory.getDirectory(ImageKind.VOICE),
                FileNames.toSafeFileName(AppFixture.wallet().downloadUrl(voiceKey)));
        AppFixture.await(() -> heard.length() == amr.length);
        assertArrayEquals(amr, Files.readAllBytes(heard.toPath()));
    }
}
