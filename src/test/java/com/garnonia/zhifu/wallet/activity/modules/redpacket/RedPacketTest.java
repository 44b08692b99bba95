/*
 * Covers red packets and themed transfers between two users. Each test creates accounts on the
 * fixture's wallet server through the shared pay-test helpers and acts as the sender first. It
 * then clears the session and logs in as the receiver with logInHomeFirst, so notices queued while
 * that user was away are stored. The receiver's side is checked by polling WalletDbManager for
 * chat records and by opening a ChatActivity directly with chat(). row finds list rows by visible
 * text, record plays a hold-and-release voice-note gesture, and friendAway makes an offline friend
 * so that messages wait for that friend's login.
 */
package com.garnonia.zhifu.wallet.activity.modules.redpacket;

import static android.os.Looper.getMainLooper;
import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.visibleText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioPlayer;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioRegistry;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.modules.animation.TransferMoneyAnimationActivity;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupTest;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeTabsTest;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.Account;
import stubserver.Trade;

/** Red packets (the received list, sending and begging one from a chat) and themed transfers. */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest {
    private static String now() {
        // The same pattern is used for the server trade's date and the local TradeInfo's creation
        // date.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
    }

    @Test
    public void receivedListShowsLocalAndServerRedPacketsAndOpensOne() throws Exception {
        Account me = TransferPayTest.payer(0);
        Account sender = TransferPayTest.payee();
        // Its amount, 888, shows as 8.88元 on the card, since server amounts are hundredths.
        Trade paid = new Trade("RP" + System.nanoTime(), me, "04100010010000", "04", 2, 888, sender.userInfo(), now());
        // The same scene value the local trade carries as paymentScenes; the chat red-packet test
        // also expects 100 on the receiver's trade.
        paid.scenes = 100;
        // Put at index 0 so it is the account's newest trade.
        me.trades.add(0, paid);
        // A second packet stored only in the local secure database, so the list must merge local
        // and server packets.
        SecureDbHelper.getInstance().saveTrade(new TradeInfo(new JSONObject().put("tradeId", "L" + System.nanoTime())
                .put("tradeStatus", 1).put("tradeCreateDate", now()).put("tradeAmount", 5.2).put("tradeDirection", 2)
                .put("tradeType", "04100010010000").put("paymentScenes", 100)
                .put("target", new JSONObject().put("userId", "U1").put("realName", "赵六"))));

        // the bills tab: the red packet's row opens the received red packets
        HomeTabsTest.tab(AppState.getInstance().getHomeActivity(), R.id.navigationbar_linkman);
        ListView bills = AppState.getInstance().getHomeActivity().findViewById(R.id.transactioninfo_list_current);
        // The bills list fills in asynchronously, so the row may not exist yet.
        await(() -> row(bills, "红包") != null);
        row(bills, "红包").findViewById(R.id.bill_button_redbag).performClick();
        RedPacketsActivity list = (RedPacketsActivity) AppFixture.startNext();
        ViewPager pager = list.findViewById(R.id.viewpager_redpackets);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        // Waits for the adapter's two pages first, then for the pager to have laid out both as
        // children.
        await(() -> pager.getChildCount() == 2);
        String cards = visibleText(pager);
        assertTrue(cards, cards.contains("来自收款人") && cards.contains("来自赵六"));

        // the server's packet, opened: the sender and amount in the opening animation
        View card = pager.getChildAt(0); // the newest, in front
        assertTrue(card.isSelected());
        // Tapping the card's image puts the amount on the card and starts the opening animation
        // screen.
        card.findViewById(R.id.imageView1).performClick();
        assertEquals("8.88元", ((TextView) card.findViewById(R.id.textView2)).getText().toString());
        Activity bag = AppFixture.startNext();
        assertEquals("收款人送你", ((TextView) bag.findViewById(R.id.anim_redbag_personal_from)).getText().toString());
        assertEquals("8.88元", ((TextView) bag.findViewById(R.id.anim_redbag_personal_money)).getText().toString());
    }

    @Test
    public void themedTransferAnimationIsChosenAndSentWithTheTransfer() throws Exception {
        Account payer = TransferPayTest.payer(10000);
        Account payee = friendAway();
        TransferPayActivity pay = TransferPayTest.payScreen(payee);
        pay.findViewById(R.id.imageview_transfer_shengri).performClick();
        TransferMoneyAnimationActivity theme = (TransferMoneyAnimationActivity) TransferPayTest.opened();
        assertEquals(32, theme.getIntent().getIntExtra("transferAnimation", 0)); // the birthday GIF
        theme.findViewById(R.id.btn_select).performClick();
        // The theme screen's result code goes back to the pay screen with no data; the pay screen
        // then marks the theme as chosen.
        shadowOf(pay).receiveResult(theme.getIntent(), shadowOf(theme).getResultCode(), null);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.imageview_transfer_shengri_sel).getVisibility());

        TransferPayTest.next(pay, "20");
        CashierActivity cashier = (CashierActivity) TransferPayTest.opened();
        TransferPayTest.pay(cashier, TransferPayTest.PAY_PASSWORD);
        // Both sides' newest trades carry scene 1, so the theme travels with the transfer rather
        // than staying on the device.
        assertEquals(1, payer.trades.get(0).scenes);
        assertEquals(1, payee.trades.get(0).scenes);

        // the payee's chat with the payer: the transfer plays its birthday GIF, without buttons
        String payerJid = AppState.getInstance().getCurrentJid().split("/")[0];
        // Ends the payer's session so the payee can log in on the same app.
        AppUtils.clearLocalSession();
        logInHomeFirst(payee.phone);
        // Polls the database until the transfer notice queued for the payee has been stored for
        // the chat with the payer.
        await(() -> WalletDbManager.getInstance().queryChatRecordsByType(payerJid, 10, 8).size() == 1);
        ListView rows = chat(payerJid).findViewById(R.id.chatlist);
        // The 20 typed at payment shows as 20.00 in the chat row.
        await(() -> row(rows, "20.00") != null);
        row(rows, "20.00").findViewById(R.id.chatitem_animationshow).performClick();
        TransferMoneyAnimationActivity shown = (TransferMoneyAnimationActivity) AppFixture.startNext();
        assertEquals(32, shown.getIntent().getIntExtra("transferAnimation", 0));
        // On the viewing side the select button is hidden, unlike the payer's picker above.
        assertEquals(View.GONE, shown.findViewById(R.id.btn_select).getVisibility());
    }

    /** The row of this name in a list, as the list shows it. */
    private static View row(ListView list, String name) {
        // Only children currently laid out are scanned, not the adapter's whole data, so callers
        // wait until the row is shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleText(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        // Null when no visible row contains the name; callers wrap the lookup in await for that
        // reason.
        return null;
    }

    @Test
    public void begFromTheFriendPickerReachesTheFriendWhoCanAnswerIt() throws Exception {
        AppFixture.login(AppFixture.newPhone(), "24681357");
        Account li = friendAway();
        // The friend's JID is built from the user id and the IM server's domain; this user's JID
        // is the current JID with its resource cut.
        String liJid = li.userId + "@" + AppFixture.xmpp().getDomain(), myJid = AppState.getInstance().getCurrentJid().split("/")[0];
        RedPacketsActivity list = Robolectric.buildActivity(RedPacketsActivity.class).setup().get();
        list.findViewById(R.id.beg_redpacket_redpackets).performClick();
        ActivityController<FriendsActivity> picker = Robolectric.buildActivity(FriendsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        FriendsActivity friends = picker.get();
        // The contacts list is added to the picker after setup, so it may not exist at first.
        await(() -> friends.findViewById(R.id.listview_personinfo) != null);
        ListView contacts = friends.findViewById(R.id.listview_personinfo);
        await(() -> row(contacts, "李四") != null);
        row(contacts, "李四").findViewById(R.id.linearlayout_contacts_contact_item).performClick();

        BegRedPacketActivity beg = (BegRedPacketActivity) AppFixture.startNext();
        assertEquals("李四", ((TextView) beg.findViewById(R.id.headtitleplus_titleText)).getText().toString());
        ((ViewGroup) beg.findViewById(R.id.ll_beg_redpacket_sel_p1t)).getChildAt(1).performClick(); // the second GIF
        // Writes a minimal AMR header where the recording should be, so the send has a file to
        // upload.
        Files.write(new File(ResourceLoader.buildAudioPath(record(beg))).toPath(), "#!AMR\n".getBytes("UTF-8"));
        beg.findViewById(R.id.ok_beg_redpacket).performClick();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The first started activity after the send must be the chat with the friend.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(liJid, chat.getStringExtra("chatTo"));
        await(friends::isFinishing); // the beg's screens close
        picker.pause().stop().destroy(); // its contacts page stops following the roster

        // 李四 on the app: the beg in his chat with the sender, with its GIF and voice note
        AppUtils.clearLocalSession();
        logInHomeFirst(li.phone);
        // Polls until the beg message, queued while the friend was away, has been stored for the
        // chat with the sender.
        await(() -> WalletDbManager.getInstance().queryChatRecordsByType(myJid, 10, 6003001).size() == 1);
        String body = WalletDbManager.getInstance().queryChatRecordsByType(myJid, 10, 6003001).get(0).getMsgBody();
        // The stored body is Base64 of a JSON object describing the beg.
        JSONObject begged = new JSONObject(new String(Base64.decode(body, Base64.DEFAULT), "UTF-8"));
        // templateNum is 2 because the second GIF, child index 1, was tapped.
        assertEquals(2, begged.getInt("templateNum"));
        // The ResToken without its .amr suffix keys the uploaded voice note in the wallet's files.
        assertTrue(AppFixture.wallet().files.containsKey(begged.getString("ResToken").replace(".amr", ""))); // uploaded
        ListView rows = chat(myJid).findViewById(R.id.chatlist);
        await(() -> row(rows, "赏他一个！") != null);
        assertEquals(View.VISIBLE, row(rows, "赏他一个！").findViewById(R.id.chat_playAudio).getVisibility());
        // answered: a red packet to the sender, for this beg
        row(rows, "赏他一个！").findViewById(R.id.sendrp_begrpitem).performClick();
        SendRedPacketInfoActivity send = (SendRedPacketInfoActivity) AppFixture.startNext();
        // The answer reuses the beg's PretestPaymentId as the send session's payment id, tying the
        // red packet to this beg.
        assertEquals(begged.getString("PretestPaymentId"), send.session.getSendPaymentId());
    }

    /**
     * Logs in as a device does it: home opens, then IM logs in, so the notices kept while the user
     * was away find home there (AppFixture.login logs IM in first).
     */
    private static void logInHomeFirst(String phone) {
        Application app = RuntimeEnvironment.getApplication();
        // Goes through the real login screen rather than AppFixture.login, so the order of starts
        // matches a device.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editView_main_munber)).setText(phone);
        AppFixture.type(login, R.id.editView_main_passWord, "24681357");
        login.findViewById(R.id.imageVeiw_main_login).performClick();
        Intent next;
        // Skips every started screen until HomeActivity appears; await fails if home is never
        // started.
        do {
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            next = shadowOf(app).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(HomeActivity.class.getName()));
        Robolectric.buildActivity(HomeActivity.class, next).setup();
        // Builds the IM service from the start the login queued and runs its start command by
        // hand, after home is set up.
        Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Records a voice note on the screen's record row: held, then let go; the name of the
     * recording, where the test writes what the microphone would have (the recorder writes nothing
     * here).
     */
    private static String record(Activity screen) {
        View record = screen.findViewById(R.id.ll_reoordd);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The 10 ms idle between press and release makes the gesture count as held.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Idling after release lets the screen finish the recording and set its audio name.
        shadowOf(getMainLooper()).idle();
        // Only these two screens are handled; any other activity fails the cast.
        return screen instanceof SendRedPacketInfoActivity ? ((SendRedPacketInfoActivity) screen).audioInfo
                : ((BegRedPacketActivity) screen).audioInfo;
    }

    /** A new friend 李四 of the logged-in user, away from IM (what is sent to him waits for his login). */
    private static Account friendAway() throws Exception {
        XMPPConnection device = GroupTest.friend("李四");
        // Disconnecting leaves the friendship in place while the friend is offline.
        device.disconnect();
        // Finds the friend's wallet account by matching its user id to the start of the device's
        // bare JID; get() throws if none matches.
        return AppFixture.wallet().users.values().stream().filter(a -> GroupTest.bare(device).startsWith(a.userId + "@")).findFirst().get();
    }

    private static ChatActivity chat(String with) {
        // chatTo names the other party's JID; both sender and receiver open their chats this way.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chatTo", with);
        return Robolectric.buildActivity(ChatActivity.class, open).setup().get();
    }

    @Test
    public void redPacketSentFromTheChatIsPaidAndOpenedByTheFriend() throws Exception {
        Account me = TransferPayTest.payer(10000);
        Account liAccount = friendAway();
        String li = liAccount.userId + "@" + AppFixture.xmpp().getDomain(), myJid = AppState.getInstance().getCurrentJid().split("/")[0];

        // the chat's function panel: send a red packet
        ChatActivity mine = chat(li);
        ((GridView) mine.findViewById(R.id.panel)).performItemClick(null, 6, 0);
        SendRedPacketInfoActivity send = (SendRedPacketInfoActivity) AppFixture.startNext();
        ((EditText) send.findViewById(R.id.redpacketmoney_send_rp)).setText("6.66");
        Files.write(new File(ResourceLoader.buildAudioPath(record(send))).toPath(), "#!AMR\n".getBytes("UTF-8"));
        // The send button is enabled only after the friend's account loads.
        await(send.findViewById(R.id.ok_send_rp)::isEnabled); // once 李四's account is loaded
        send.findViewById(R.id.ok_send_rp).performClick();
        CashierActivity cashier = (CashierActivity) TransferPayTest.opened();
        TransferPayTest.pay(cashier, TransferPayTest.PAY_PASSWORD);
        TransferPayTest.returnResult(send, cashier);
        // After payment the send screen starts the chat with the friend.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(li, chat.getStringExtra("chatTo"));
        // The 6.66 typed costs 666 in hundredths, leaving 9334.
        assertEquals(10000 - 666, me.balance);
        // The receiver's newest trade carries scene 100, the value the bills list test also uses
        // for red packets.
        assertEquals(100, liAccount.trades.get(0).scenes);
        // the card in the sender's chat
        ListView myRows = mine.findViewById(R.id.chatlist);
        await(() -> row(myRows, "红包") != null);
        assertTrue(visibleText(row(myRows, "红包")).contains("送出6.66元红包！"));

        // 李四 on the app: the card in the chat with the sender; tapped, it opens with sender and amount
        AppUtils.clearLocalSession();
        logInHomeFirst(liAccount.phone);
        // Polls until the red-packet notice queued for the friend has been stored for the chat
        // with the sender.
        await(() -> WalletDbManager.getInstance().queryChatRecordsByType(myJid, 10, 8).size() == 1);
        ListView rows = chat(myJid).findViewById(R.id.chatlist);
        await(() -> row(rows, "红包") != null);
        assertTrue(visibleText(row(rows, "红包")).contains("收到6.66元红包！"));
        row(rows, "红包").findViewById(R.id.chatitem_animationshow).performClick();
        Activity bag = AppFixture.startNext();
        String from = ((TextView) bag.findViewById(R.id.anim_redbag_personal_from)).getText().toString();
        // The sender shows either under the name the friend saved or under the sender's own name,
        // so both are accepted.
        assertTrue(from, from.matches("(张三|测试用户)送你")); // the sender, by the name 李四 gave him or his own
        assertEquals("6.66元", ((TextView) bag.findViewById(R.id.anim_redbag_personal_money)).getText().toString());
        assertEquals(View.VISIBLE, bag.findViewById(R.id.img_redbag_audio).getVisibility()); // with the voice note
        // Gives every media source a 1000 ms duration so the voice note can be prepared and
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The current player is kept so that a new one starting can be detected.
        AudioPlayer before = AudioRegistry.currentPlayer;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3)); // the stamp slides, the covers flip open
        // The right cover's animation has finished after the three idle seconds.
        assertTrue(bag.findViewById(R.id.img_cover_right).getAnimation().hasEnded());
        assertEquals(View.VISIBLE, bag.findViewById(R.id.anim_redbag_person_title).getVisibility());
        // A different player in AudioRegistry means the voice note started after the animation.
        await(() -> AudioRegistry.currentPlayer != before); // then the voice note plays
    }
}
