/*
 * Drives HomeActivity's bottom bar and the four pages behind it (home ads, bills, assets,
 * settings) against the wallet stub server and the IM server. tab() is public and other test
 * classes use it. It taps a tab with a raw touch and runs the main looper, and shows() checks
 * which tagged fragment is visible. The other tests cover the ads the server sends, recreating the
 * activity, the home unread badge, the ten-minute lock alarm, bill totals with paging and a type
 * filter, the asset balance after a transfer, and the points entry. The @After method clears the
 * local session after every test.
 */
package com.garnonia.zhifu.wallet.activity.modules.home;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.widget.LoadMoreListView;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.wlt.IntegrationWlt;
import com.garnonia.zhifu.wallet.activity.wlt.OpenWlt;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.ChatMessage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import stubserver.Account;
import stubserver.Trade;

/** The home screen's four tabs: home (the server's ads), bills, assets and settings. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    /** Taps a tab of the bottom bar (it takes a touch, and ignores one within 500 ms of the last). */
    public static void tab(HomeActivity home, int id) {
        // Waits 510 ms so this tap lands outside the 500 ms window after the previous tap. An
        // interrupt becomes an unchecked exception, so callers need no throws clause.
        try {
            Thread.sleep(510);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        long t = SystemClock.uptimeMillis();
        // The tab reacts to ACTION_DOWN, not to a click, so a single down event at (1,1) inside
        // the view is enough. Idling the main looper then runs the fragment switch before the
        // caller checks anything.
        home.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static boolean shows(HomeActivity home, String tag) {
        // findFragmentByTag returns null for a tag that was never added, so a wrong tag causes a
        // NullPointerException here instead of a false result.
        return home.getSupportFragmentManager().findFragmentByTag(tag).isVisible();
    }

    @After
    public void logOut() {
        AppUtils.clearLocalSession();
    }

    @Test
    public void tabsSwitchAndHomeShowsTheRunningAds() throws Exception {
        // The block holds the stub's lock while it edits the ads list the stub serves. The first
        // ad runs from 2000 to 2099 and has a link. The second has only an end time in 2001, so it
        // has already ended and must not appear.
        synchronized (AppFixture.wallet()) {
            AppFixture.wallet().ads.put(new JSONObject().put("text", "新人红包").put("link", "http://127.0.0.1:18080/wallet/ads/a.html")
                    .put("index", 1).put("starttime", "2000-01-01 00:00:00").put("endtime", "2099-01-01 00:00:00"))
                    .put(new JSONObject().put("text", "过期活动").put("endtime", "2001-01-01 00:00:00"));
        }
        HomeActivity home = AppFixture.login(AppFixture.newPhone(), "24681357");
        View page = home.findViewById(R.id.linearLayout_mainpage);
        await(() -> AppFixture.visibleText(page).contains("新人红包"));
        assertFalse(AppFixture.visibleText(page).contains("过期活动"));
        // Tabs and fragment tags are paired by index and must keep their spelling as the app uses
        // it. The loop ends on the home tab, so the ad views are showing again afterwards.
        int[] tabs = {R.id.navigationbar_linkman, R.id.navigationbar_personal, R.id.navigationbar_settings, R.id.navigationbar_home};
        String[] tags = {"BILLSPAGE", "PSERSONPAGE", "SETTINGPAGE", "BUBBLEPAGE"};
        for (int i = 0; i < tabs.length; i++) {
            tab(home, tabs[i]);
            assertTrue(tags[i], shows(home, tags[i]));
            assertTrue(home.findViewById(tabs[i]).isSelected());
        }
        // The ad's text sits inside a clickable parent. Tapping that parent opens AdsActivity,
        // whose WebView loads the link from the ad's JSON.
        await(() -> home.findViewById(R.id.bubble_ad_text) != null);
        ((View) home.findViewById(R.id.bubble_ad_text).getParent()).performClick();
        AdsActivity ad = (AdsActivity) AppFixture.startNext();
        assertEquals("http://127.0.0.1:18080/wallet/ads/a.html", shadowOf((WebView) ad.findViewById(R.id.home_bubble_webview)).getLastLoadedUrl());
    }

    @Test
    public void aRecreatedHomeMarksTheTabItShowsAndCountsTheUnread() throws Exception {
        // friend() has to run after login, because me() reads the logged-in user to build the jid
        // the message goes to.
        AppFixture.login(AppFixture.newPhone(), "24681357");
        ChatMessage hello = new ChatMessage();
        hello.setBody(new ChatMessage.TextOrEmojiBody("你好"));
        hello.setProperty("contentType", 0);
        new Chat(HomePageTest.friend("李四"), HomePageTest.me(), null).sendP2PMessage(hello);
        await(() -> WalletDbManager.getInstance().loadRecentSessions().size() == 1);
        // A second HomeActivity is built apart from the one login returned. Waiting for the bills
        // list's adapter makes sure that page has finished loading before the activity is
        // recreated.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        tab(controller.get(), R.id.navigationbar_linkman);
        await(() -> ((ListView) controller.get().findViewById(R.id.transactioninfo_list_current)).getAdapter() != null);
        // After recreation the bills page must still be the one shown, with its tab marked, and
        // the home badge must count the one unread message.
        HomeActivity home = controller.recreate().get(); // e.g. after a rotation
        assertTrue(shows(home, "BILLSPAGE"));
        assertTrue(home.findViewById(R.id.navigationbar_linkman).isSelected());
        assertEquals("1", ((TextView) home.findViewById(R.id.navigationbar_home_badge)).getText().toString());
    }

    @Test
    public void theHomeBadgeFollowsTheUnreadMessages() throws Exception {
        AppFixture.login(AppFixture.newPhone(), "24681357");
        XMPPConnection li = HomePageTest.friend("李四");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        TextView badge = controller.get().findViewById(R.id.navigationbar_home_badge);
        // With no unread messages the badge is hidden. After one message it must be visible and
        // read "1".
        assertEquals(View.GONE, badge.getVisibility());
        ChatMessage hello = new ChatMessage();
        hello.setBody(new ChatMessage.TextOrEmojiBody("你好"));
        hello.setProperty("contentType", 0);
        new Chat(li, HomePageTest.me(), null).sendP2PMessage(hello);
        await(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));

        // read in its chat, opened from the friends screen's conversation list; then back home
        controller.get().findViewById(R.id.bubble_youqian).performClick();
        ListView conversations = AppFixture.startNext().findViewById(R.id.home_frontpage_listview);
        controller.pause().stop();
        await(() -> conversations.getChildCount() == 1);
        conversations.getChildAt(0).performClick();
        controller.restart().resume();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void aScreenOffForTenMinutesLocks() throws Exception {
        HomeActivity home = AppFixture.login(AppFixture.newPhone(), "24681357");
        // Turning the screen off must set an alarm at least 590000 ms ahead, which is ten minutes
        // less ten seconds of slack for test timing. Unlocking before it fires cancels it, so
        // there is no next alarm.
        AlarmManager alarms = home.getSystemService(AlarmManager.class);
        home.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() >= System.currentTimeMillis() + 590000);
        home.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT)); // unlocked in time: no lock
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        home.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Firing the alarm's PendingIntent stands in for ten minutes passing. LoginActivity opens
        // and the current user's login status becomes 1.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send(); // ten minutes later
        assertEquals(LoginActivity.class, TransferPayTest.opened().getClass());
        assertEquals(1, AppState.getInstance().getCurrentUser().getLoginStatus());
    }

    @Test
    public void billsShowMonthTotalsATypeFilterAndTheNextPage() {
        String phone = AppFixture.newPhone();
        HomeActivity home = AppFixture.login(phone, "24681357");
        Account a = AppFixture.wallet().users.get(phone);
        // Trade times use the pattern yyyyMMdd HH:mm:ss. Each of this month's and last month's
        // trade lists gets its own time.
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
        String lastMonth = LocalDateTime.now().minusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
        JSONObject bank = new JSONObject();
        synchronized (AppFixture.wallet()) {
            // This month gets 41 trades of 1000 fen with type 01, plus one trade of 250 fen with
            // type 04. Last month gets 41 trades of the first kind. The block holds the stub's
            // lock while it edits the account the stub reads from.
            for (int i = 0; i < 41; i++) {
                a.trades.add(new Trade("R" + i, a, "01100010010000", "01", 2, 1000, bank, now));
                a.trades.add(new Trade("L" + i, a, "01100010010000", "01", 2, 1000, bank, lastMonth));
            }
            a.trades.add(new Trade("T1", a, "04100010010000", "04", 1, 250, bank, now));
        }
        tab(home, R.id.navigationbar_linkman);
        LoadMoreListView list = home.findViewById(R.id.transactioninfo_list_current);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 40);
        // Income is 41 × 1000 fen = 41000 fen, shown as ¥410.00. The single 250 fen trade is the
        // expense, shown as ¥2.50, and last month's trades are not counted.
        assertEquals("收入 ¥410.00", ((TextView) home.findViewById(R.id.transactioninfo_income_text_current)).getText().toString());
        assertEquals("支出 ¥2.50", ((TextView) home.findViewById(R.id.transactioninfo_outcome_text_current)).getText().toString());
        // This month holds 42 trades and last month 41. Loading one more page gives firstPage+2
        // here and firstPage+1 there, so this only adds up when the first page holds 40 rows.
        int firstPage = list.getAdapter().getCount();
        // the month before pages on its own: its next page leaves this month's next page as it was
        LoadMoreListView before = home.findViewById(R.id.transactioninfo_list_onemontnago);
        home.findViewById(R.id.transactioninfo_button_onemonthago).performClick();
        // Last month's list is filled from its own first page, so it reaches the same count before
        // it loads more.
        await(() -> before.getAdapter() != null && before.getAdapter().getCount() == firstPage);
        before.loadMore();
        await(() -> before.getAdapter().getCount() == firstPage + 1);
        // This month's list is loaded further only after returning to it, and it must still grow
        // by its full remainder. That shows last month's paging left this month's next page where
        // it was.
        home.findViewById(R.id.transactioninfo_button_current).performClick();
        list.loadMore(); // what the list does when dragged up at its end
        await(() -> list.getAdapter().getCount() == firstPage + 2);

        // Tapping the title opens the type picker. Choosing transfer shrinks the list, renames the
        // title, and keeps the 2.50 trade.
        home.findViewById(R.id.billpage_title).performClick();
        home.findViewById(R.id.billpage_selectitem_transfer).performClick();
        await(() -> list.getAdapter().getCount() < firstPage);
        assertEquals("转账", ((TextView) home.findViewById(R.id.billpage_title)).getText().toString());
        assertTrue(AppFixture.visibleText(list).contains("2.50"));
    }

    @Test
    public void assetsShowTheServersBalanceAfterATransferAndThePointsEntry() {
        // payer(10000) logs in, which is why the home activity is read from AppState. A balance of
        // 10000 fen shows as 100.00.
        Account payee = TransferPayTest.payee();
        Account payer = TransferPayTest.payer(10000);
        HomeActivity home = AppState.getInstance().getHomeActivity();
        tab(home, R.id.navigationbar_personal);
        TextView balance = home.findViewById(R.id.personpage_balance);
        await(() -> balance.getText().toString().equals("100.00"));

        TransferPayActivity pay = TransferPayTest.payScreen(payee);
        TransferPayTest.next(pay, "12.5");
        CashierActivity cashier = (CashierActivity) TransferPayTest.opened();
        TransferPayTest.pay(cashier, TransferPayTest.PAY_PASSWORD);
        // The balance is fetched again when the tab is left and reopened. 100.00 − 12.50 = 87.50.
        tab(home, R.id.navigationbar_linkman);
        tab(home, R.id.navigationbar_personal);
        await(() -> ((TextView) home.findViewById(R.id.personpage_balance)).getText().toString().equals("87.50"));

        // A payer without bound points opens OpenWlt. Once the stub account is marked bound with
        // 120 points, the same row opens IntegrationWlt showing 120, and its "more" link loads the
        // intro page from the stub's base URL.
        home.findViewById(R.id.personpage_integration).performClick();
        assertEquals(OpenWlt.class, TransferPayTest.opened().getClass());
        payer.pointsBound = true;
        payer.points = 120;
        home.findViewById(R.id.personpage_integration).performClick();
        Activity points = TransferPayTest.opened();
        assertEquals(IntegrationWlt.class, points.getClass());
        assertEquals("120", ((TextView) points.findViewById(R.id.integration_wlt)).getText().toString());
        points.findViewById(R.id.wlt_integration_more).performClick();
        WebView intro = TransferPayTest.opened().findViewById(R.id.more_integration_web);
        assertEquals(AppFixture.wallet().base + "wallet/points/intro.html", shadowOf(intro).getLastLoadedUrl());
    }
}
