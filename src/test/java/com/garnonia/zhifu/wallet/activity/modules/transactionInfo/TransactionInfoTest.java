/*
 * Tests the transaction history opened from a chat. Transfers made with BillsTest.transfer must
 * show up month by month, limited to the chat's peer, and a paged list must not repeat its first
 * page after the screen comes back. friend makes an account a mutual roster contact of the
 * logged-in user so that a chat with it can be opened. Each test ends by clearing the local
 * session.
 */
package com.garnonia.zhifu.wallet.activity.modules.transactionInfo;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.visibleText;
import static com.garnonia.zhifu.wallet.activity.modules.bill.BillsTest.pullUp;
import static com.garnonia.zhifu.wallet.activity.modules.bill.BillsTest.transfer;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.opened;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.payee;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.payer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.Account;

/** The chat's transaction history with its peer. */
@RunWith(RobolectricTestRunner.class)
public class TransactionInfoTest {

    /** The account's user on the IM server, on both rosters with the app's user; returns its device. */
    public static XMPPConnection friend(Account friend) throws Exception {
        // The device's packet callback does nothing; only its roster presence matters here.
        XMPPConnection device = AppFixture.imDevice(friend.phone, packet -> { });
        // The resource after the slash is dropped to get the bare JID that roster entries use.
        String jid = device.getUser().split("/")[0];
        // The app user's JID is its user id, lowercased, at the IM server's domain.
        String myJid = AppState.getInstance().getCurrentUser().getUserId().toLowerCase() + "@" + AppFixture.xmpp().getDomain();
        new Roster(device).sendSubscribePresence(myJid, Presence.Type.subscribed);
        // The friend sends subscribed and the app accepts the subscription, which together put
        // each one on the other's roster.
        PacketRouter.getInstance().getGroupListener().sendSubscribeResponse(jid, true);
        // The wait also matches on the phone number, so the roster entry has been joined to the
        // account before the caller goes on.
        await(() -> PacketRouter.getInstance().getConnectionListener().getBothRosterMembers().stream()
                .anyMatch(m -> m.getJid().equals(jid) && friend.phone.equals(m.getPhoneNum())));
        // The caller owns the returned connection and disconnects it.
        return device;
    }

    @After
    public void logOut() {
        AppUtils.clearLocalSession();
    }

    @Test
    public void fourMonthsWithTheChatsPeer() throws Exception {
        Account friend = payee(), other = payee(), me = payer(0);
        for (int month = 0; month < 4; month++) {
            // Month m gets 1100·(m+1) in hundredths, so its list must show -11.00 for month 0, up
            // to -44.00 for month 3.
            transfer(me, friend, 1100 * (month + 1), month);
        }
        // A transfer to a different payee in month 0 must not appear in the peer's history.
        transfer(me, other, 9900, 0);
        XMPPConnection device = friend(friend);
        String jid = device.getUser().split("/")[0];

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createChatIntent(RuntimeEnvironment.getApplication(), jid)).setup().get();
        // the history's key works once the peer's account is loaded, when the progress bar goes
        await(() -> chat.findViewById(R.id.rp_loding_pb).getVisibility() == View.GONE);
        // The click is retried until a start is queued, since it does nothing while the peer's
        // account is still loading.
        await(() -> {
            chat.findViewById(R.id.headtitleplus_nextParentLayout).performClick();
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        // The friend's device is disconnected once the history is requested; nothing below uses
        // it.
        device.disconnect();
        TransactionInfo history = (TransactionInfo) opened();
        // targetId tells the history screen whose transactions to show: the friend's user id.
        assertEquals(friend.userId, history.getIntent().getStringExtra("targetId"));
        int[] buttons = {R.id.transactioninfo_button_current, R.id.transactioninfo_button_onemontnago,
                R.id.transactioninfo_button_twomonthago, R.id.transactioninfo_button_threemonthago};
        int[] lists = {R.id.transactioninfo_list_current, R.id.transactioninfo_list_onemontnago,
                R.id.transactioninfo_list_twomonthago, R.id.transactioninfo_list_threemonthago};
        for (int month = 0; month < 4; month++) {
            history.findViewById(buttons[month]).performClick();
            ListView list = history.findViewById(lists[month]);
            // Each month's list must be visible, have an adapter and lay out more than one child
            // before its count is read.
            await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getChildCount() > 1);
            assertEquals(3, list.getAdapter().getCount());
            // visibleText also serves as the failure message, so a miss shows what the list
            // actually held.
            assertTrue(visibleText(list), visibleText(list).contains("-" + 11 * (month + 1) + ".00 | "));
        }
    }

    @Test
    public void comingBackAfterTheNextPageShowsPageOneOnce() {
        Account friend = payee(), me = payer(0);
        // 45 transfers of 1.00 up to 45.00, all in the current month, more than one page holds.
        for (int i = 1; i <= 45; i++) {
            transfer(me, friend, i * 100, 0);
        }
        // The history is opened straight with the peer's id, without going through the chat.
        ActivityController<TransactionInfo> history = Robolectric.buildActivity(TransactionInfo.class,
                new Intent(RuntimeEnvironment.getApplication(), TransactionInfo.class).putExtra("targetId", friend.userId)).setup();
        ListView list = history.get().findViewById(R.id.transactioninfo_list_current);
        // The adapter has 42 rows before paging and 47 after pulling up for the next page.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 42);
        pullUp(list);
        await(() -> list.getAdapter().getCount() == 47);
        // Pausing and resuming reloads page one; the count must drop back to 42 instead of page
        // one being added again to the rows already loaded.
        history.pause().resume();
        await(() -> list.getAdapter().getCount() == 42);
    }
}
