/*
 * Tests the bills tab against trades written straight into the server's accounts. Each test adds
 * transfers to both sides' trade lists, opens the home screen's bills tab, and reads rows through
 * helpers that wait for lists to load. The current and one-month-ago lists split trades by month.
 * Tapping a row's info part opens the trade's detail, and its head part opens the trades with that
 * counterpart, which pages and loads more when pulled up. Each test logs out afterwards so the
 * next login starts with no session.
 */
package com.garnonia.zhifu.wallet.activity.modules.bill;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.visibleText;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.opened;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.payee;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.payer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeTabsTest;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Account;
import stubserver.Trade;

/** Bills (the home screen's bills tab): a month's trades, a trade's detail, and the trades with one counterpart month by month. */
@RunWith(RobolectricTestRunner.class)
public class BillsTest {
    /**
     * Counter appended to ids so that transfers made within one nanoTime tick still get distinct
     * ids.
     */
    private static int ids;

    /** A transfer on the stand-in wallet server, made monthsAgo months back; returns its id. */
    public static String transfer(Account from, Account to, long fen, int monthsAgo) {
        // Both sides get a Trade with the same id, the payer's entry marked 1 and the payee's 2,
        // each naming the other; the time is monthsAgo months back, written as yyyyMMdd HH:mm:ss.
        String id = "T" + System.nanoTime() + (++ids), created = LocalDateTime.now().minusMonths(monthsAgo)
                .format(DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
        from.trades.add(new Trade(id, from, "04100010010000", "04", 1, fen, to.userInfo(), created));
        to.trades.add(new Trade(id, to, "04100010010000", "04", 2, fen, from.userInfo(), created));
        return id;
    }

    /** The home screen's bills tab (the home of the user who logged in last). */
    static Activity billsTab() {
        // Uses the home screen kept in AppState, so a user must have logged in and reached home
        // first.
        HomeActivity home = AppState.getInstance().getHomeActivity();
        HomeTabsTest.tab(home, R.id.navigationbar_linkman);
        return home;
    }

    /** The rows a list shows once it has at least n of them. */
    static ListView rows(View screen, int list, int n) {
        ListView rows = screen.findViewById(list);
        // n + 2 counts the list's header and footer; childCount > 1 waits until layout has placed
        // rows past the first child.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= n + 2 && rows.getChildCount() > 1);
        return rows;
    }

    /** The row of the list that shows this text. */
    static View row(ListView list, String text) {
        // Only children now laid out are searched, so the row must be scrolled into view first;
        // the error shows everything visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + visibleText(list));
    }

    /** Drags the list up from its end, as a user asks for the next page. */
    public static void pullUp(ListView list) {
        // Scrolls to the last item and lets layout settle so the drag starts at the list's end.
        list.setSelection(list.getCount() - 1);
        shadowOf(getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // The drag starts 10 pixels above the bottom edge and moves up by 40, 80 and then 340
        // pixels, releasing at 400 ms.
        float x = list.getWidth() / 2f, y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int dy : new int[] {40, 80, 340}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + dy, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y - 340, 0));
    }

    @After
    public void logOut() {
        // Clears the session so the next test's login starts fresh.
        AppUtils.clearLocalSession();
    }

    @Test
    public void aMonthsTradesAndOneTradesDetail() {
        Account friend = payee(), me = payer(10000);
        // 1250 fen shows as -12.50 for the payer and the 300 back as +3.00, while the 7700 from a
        // month ago must stay out of this month's list.
        String lunch = transfer(me, friend, 1250, 0);
        transfer(friend, me, 300, 0);
        transfer(me, friend, 7700, 1);
        Activity bills = billsTab();
        ListView current = rows(bills.getWindow().getDecorView(), R.id.transactioninfo_list_current, 2);
        String shown = visibleText(current);
        assertTrue(shown, shown.contains("收款人") && shown.contains("-12.50") && shown.contains("+3.00"));
        assertFalse(shown.contains("77.00"));
        // The one-month-ago button loads the older month, which alone holds the 77.00.
        bills.findViewById(R.id.transactioninfo_button_onemonthago).performClick();
        assertTrue(visibleText(rows(bills.getWindow().getDecorView(), R.id.transactioninfo_list_onemontnago, 1)).contains("-77.00"));

        // Child 1 is the first row past the header; its info part opens a trade's detail, which
        // must show the lunch trade's id and its 12.50.
        current.getChildAt(1).findViewById(R.id.transactioninfo_listitem_linearlayout_info).performClick();
        BillDetailActivity detail = (BillDetailActivity) opened();
        await(() -> visibleText(detail.getWindow().getDecorView()).contains(lunch));
        assertTrue(visibleText(detail.getWindow().getDecorView()).contains("12.50"));
    }

    @Test
    public void tradesWithOneCounterpartMonthByMonthWithLoadMore() {
        Account friend = payee(), other = payee(), me = payer(0);
        String last = null;
        // 45 transfers of 1.00 to 45.00 to one friend; last keeps the id of the 45.00 one.
        for (int i = 1; i <= 45; i++) {
            last = transfer(me, friend, i * 100, 0);
        }
        // The 99.00 to another payee must stay out of the friend's list, and the 77.00 from a
        // month ago out of the current month.
        transfer(me, other, 9900, 0);
        transfer(friend, me, 7700, 1);
        Activity bills = billsTab();
        View decor = bills.getWindow().getDecorView();
        // Tapping the row's head part opens the trades with that counterpart.
        rows(decor, R.id.transactioninfo_list_current, 40).getChildAt(1)
                .findViewById(R.id.transactioninfo_listitem_linearlayout_head).performClick();
        Point2PointBillActivity p2p = (Point2PointBillActivity) opened();
        ListView list = rows(p2p.getWindow().getDecorView(), R.id.listview_p2p_bill, 40);
        // 42 is a first page of 40 trades plus header and footer.
        assertEquals(42, list.getAdapter().getCount());
        pullUp(list);
        // After the pull the remaining 5 arrive: 45 trades + 2 = 47.
        await(() -> list.getAdapter().getCount() == 47);
        // Scrolls to the end so the later rows are laid out as children for visibleText and row to
        // read.
        list.setSelection(46);
        shadowOf(getMainLooper()).idle();
        assertFalse(visibleText(list).contains("99.00"));
        row(list, "-45.00").findViewById(R.id.transactioninfo_listitem_linearlayout_info).performClick();
        // The detail screen is opened with the trade's id in the tradeId extra.
        assertEquals(last, opened().getIntent().getStringExtra("tradeId"));

        bills.findViewById(R.id.transactioninfo_button_onemonthago).performClick();
        rows(decor, R.id.transactioninfo_list_onemontnago, 1).getChildAt(1)
                .findViewById(R.id.transactioninfo_listitem_linearlayout_head).performClick();
        ListView old = rows(opened().getWindow().getDecorView(), R.id.listview_p2p_bill, 1);
        // Last month's list for the friend holds only the 77.00 trade plus header and footer, so
        // 3.
        assertEquals(3, old.getAdapter().getCount());
        assertTrue(visibleText(old).contains("+77.00"));
    }
}
