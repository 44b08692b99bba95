package com.garnonia.zhifu.wallet.activity.modules.redpacket;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.visibleText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.modules.animation.TransferMoneyAnimationActivity;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupTest;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Account;
import stubserver.Trade;

/** Red packets (the received list, sending and begging one from a chat) and themed transfers. */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest {
    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
    }

    @Test
    public void receivedListShowsLocalAndServerRedPacketsAndOpensOne() throws Exception {
        Account me = TransferPayTest.payer(0);
        Account sender = TransferPayTest.payee();
        Trade paid = new Trade("RP" + System.nanoTime(), me, "04100010010000", "04", 2, 888, sender.userInfo(), now());
        paid.scenes = 100;
        me.trades.add(0, paid);
        SecureDbHelper.getInstance().saveTrade(new TradeInfo(new JSONObject().put("tradeId", "L" + System.nanoTime())
                .put("tradeStatus", 1).put("tradeCreateDate", now()).put("tradeAmount", 5.2).put("tradeDirection", 2)
                .put("tradeType", "04100010010000").put("paymentScenes", 100)
                .put("target", new JSONObject().put("userId", "U1").put("realName", "赵六"))));

        RedPacketsActivity list = Robolectric.buildActivity(RedPacketsActivity.class).setup().get();
        ViewPager pager = list.findViewById(R.id.viewpager_redpackets);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        await(() -> pager.getChildCount() == 2);
        String cards = visibleText(pager);
        assertTrue(cards, cards.contains("来自收款人") && cards.contains("来自赵六"));

        // the server's packet, opened: the sender and amount in the opening animation
        View card = pager.getChildAt(0); // the newest, in front
        assertTrue(card.isSelected());
        card.findViewById(R.id.imageView1).performClick();
        assertEquals("8.88元", ((TextView) card.findViewById(R.id.textView2)).getText().toString());
        android.app.Activity bag = AppFixture.startNext();
        assertEquals("收款人送你", ((TextView) bag.findViewById(R.id.anim_redbag_personal_from)).getText().toString());
        assertEquals("8.88元", ((TextView) bag.findViewById(R.id.anim_redbag_personal_money)).getText().toString());
    }

    @Test
    public void themedTransferAnimationIsChosenAndSentWithTheTransfer() {
        Account payee = TransferPayTest.payee();
        Account payer = TransferPayTest.payer(10000);
        TransferPayActivity pay = TransferPayTest.payScreen(payee);
        pay.findViewById(R.id.imageview_transfer_shengri).performClick();
        TransferMoneyAnimationActivity theme = (TransferMoneyAnimationActivity) TransferPayTest.opened();
        assertEquals(32, theme.getIntent().getIntExtra("transferAnimation", 0)); // the birthday GIF
        theme.findViewById(R.id.btn_select).performClick();
        shadowOf(pay).receiveResult(theme.getIntent(), shadowOf(theme).getResultCode(), null);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.imageview_transfer_shengri_sel).getVisibility());

        TransferPayTest.next(pay, "20");
        CashierActivity cashier = (CashierActivity) TransferPayTest.opened();
        TransferPayTest.pay(cashier, TransferPayTest.PAY_PASSWORD);
        assertEquals(1, payer.trades.get(0).scenes);
        assertEquals(1, payee.trades.get(0).scenes);
    }

    /** The row of this name in a list, as the list shows it. */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleText(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void begFromTheFriendPickerReachesTheFriendAndOpensTheChat() throws Exception {
        AppFixture.login(AppFixture.newPhone(), "24681357");
        XMPPConnection li = GroupTest.friend("李四");
        RedPacketsActivity list = Robolectric.buildActivity(RedPacketsActivity.class).setup().get();
        list.findViewById(R.id.beg_redpacket_redpackets).performClick();
        FriendsActivity friends = (FriendsActivity) AppFixture.startNext();
        await(() -> friends.findViewById(R.id.listview_personinfo) != null);
        ListView contacts = friends.findViewById(R.id.listview_personinfo);
        await(() -> row(contacts, "李四") != null);
        row(contacts, "李四").findViewById(R.id.linearlayout_contacts_contact_item).performClick();

        BegRedPacketActivity beg = (BegRedPacketActivity) AppFixture.startNext();
        assertEquals("李四", ((TextView) beg.findViewById(R.id.headtitleplus_titleText)).getText().toString());
        ((ViewGroup) beg.findViewById(R.id.ll_beg_redpacket_sel_p1t)).getChildAt(1).performClick(); // the second GIF
        beg.findViewById(R.id.ok_beg_redpacket).performClick();
        String to = GroupTest.bare(li);
        await(() -> GroupTest.received.stream().anyMatch(p -> p instanceof Message && String.valueOf(p.getTo()).startsWith(to)
                && Integer.valueOf(6003001).equals(((Message) p).getProperty("contentType"))));
        Message card = (Message) GroupTest.received.stream().filter(p -> p instanceof Message
                && String.valueOf(p.getTo()).startsWith(to) && Integer.valueOf(6003001).equals(((Message) p).getProperty("contentType")))
                .findFirst().get();
        JSONObject body = new JSONObject(new String(Base64.decode(card.getBody(), 0), "UTF-8"));
        assertEquals(2, body.getInt("templateNum"));
        assertTrue(body.getString("PretestPaymentId").startsWith("PPID_"));
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(to, chat.getStringExtra("chatTo"));
    }
}
