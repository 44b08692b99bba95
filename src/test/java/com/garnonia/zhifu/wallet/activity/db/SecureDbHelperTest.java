/*
 * Exercises SecureDbHelper's static lifecycle: open a per-user database with a key and key type,
 * use it through getInstance, then close before the next open. Reopening proves that users
 * persist, that trades are keyed by trade id and paged, that a mismatched key or key type leaves
 * an empty database, and that rekey adds a gesture key while the password still opens the file.
 * open returns 0 on success even when it starts the file over; openKeepExisting returns nonzero
 * for a wrong key and keeps the data.
 */
package com.garnonia.zhifu.wallet.activity.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.User;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The per-user encrypted wallet database, opened as login and registration open it. */
@RunWith(RobolectricTestRunner.class)
public class SecureDbHelperTest {

    @Before // also: an earlier test's session may have left it open
    @After
    public void closeDb() {
        // The helper's state is static, so it is closed before each test as well as after.
        SecureDbHelper.close();
    }

    /**
     * Fixed name and balance let a reloaded user be compared field by field.
     */
    private static User user(String id) {
        User user = new User();
        user.setUserId(id);
        user.setPhoneNum("13800138000");
        user.setRealName("张三");
        user.setBalance(12.5);
        return user;
    }

    /**
     * Only the id and status vary between trades; the other fields are the same for every one.
     */
    private static TradeInfo trade(String tid, int status) {
        TradeInfo trade = new TradeInfo();
        trade.setTradeId(tid);
        trade.setTradeStatus(status);
        trade.setTradeCreateDate("2015-06-01 10:00:00");
        trade.setTradeAmount(8.8);
        trade.setTradeDirection(1);
        trade.setTradeType("60100010010000");
        trade.setPaymentScenes(150);
        return trade;
    }

    @Test
    public void savedUserIsLoadedAfterReopeningWithTheSameKey() {
        assertEquals(0, SecureDbHelper.open("u1", "pass123", sqlite3sec.ET_PASSWORD));
        SecureDbHelper.getInstance().saveUser(user("u1"));
        SecureDbHelper.close();

        assertEquals(0, SecureDbHelper.open("u1", "pass123", sqlite3sec.ET_PASSWORD));
        User loaded = SecureDbHelper.getInstance().loadUser("u1");
        assertEquals("张三", loaded.getRealName());
        assertEquals(12.5, loaded.getBalance(), 0);
        // The saved user is also found through UserDbManager.
        assertNotNull(UserDbManager.getInstance().loadUser("u1"));
    }

    @Test
    public void tradeSavedTwiceByTradeIdIsUpdatedAndListed() {
        SecureDbHelper.open("u2", "pass123", sqlite3sec.ET_PASSWORD);
        SecureDbHelper.getInstance().saveTrade(trade("T1", 1));
        // A second save of T1 replaces the first rather than adding a row, so two trades are
        // listed, not three.
        SecureDbHelper.getInstance().saveTrade(trade("T1", 2));
        SecureDbHelper.getInstance().saveTrade(trade("T2", 1));
        SecureDbHelper.close();

        SecureDbHelper.open("u2", "pass123", sqlite3sec.ET_PASSWORD);
        List<TradeInfo> trades = SecureDbHelper.getInstance().queryTrades(1, 0, 10);
        assertEquals(2, trades.size());
        assertEquals(2, SecureDbHelper.getInstance().loadTrade("T1").getTradeStatus());
        // With two trades stored, a middle argument of 1 leaves one, so that argument skips rows.
        assertEquals(1, SecureDbHelper.getInstance().queryTrades(1, 1, 10).size());
    }

    /** A wrong key, or the right one under another type, cannot read the file: it is replaced. */
    @Test
    public void otherKeyOrKeyTypeStartsAnEmptyDatabase() {
        SecureDbHelper.open("u3", "pass123", sqlite3sec.ET_PASSWORD);
        SecureDbHelper.getInstance().saveUser(user("u3"));
        SecureDbHelper.close();

        // A different key still returns 0, but the earlier content is gone.
        assertEquals(0, SecureDbHelper.open("u3", "pass124", sqlite3sec.ET_PASSWORD));
        assertNull(SecureDbHelper.getInstance().loadUser("u3"));
        assertNull(UserDbManager.getInstance().loadUser("u3"));
        SecureDbHelper.getInstance().saveUser(user("u3"));
        SecureDbHelper.close();

        // The right password under the gesture type also finds nothing.
        SecureDbHelper.open("u3", "pass124", sqlite3sec.ET_GESTURE);
        assertNull(SecureDbHelper.getInstance().loadUser("u3"));
    }

    /** A rekey sets its own type's key: the gesture opens the file, and so does the password still. */
    @Test
    public void gestureKeyOpensTheDatabaseAfterRekeyBesideThePassword() {
        SecureDbHelper.open("u4", "pass123", sqlite3sec.ET_PASSWORD);
        SecureDbHelper.getInstance().saveUser(user("u4"));
        assertEquals(0, SecureDbHelper.getInstance().rekey("14789", sqlite3sec.ET_GESTURE));
        SecureDbHelper.close();

        assertEquals(0, SecureDbHelper.open("u4", "14789", sqlite3sec.ET_GESTURE));
        assertNotNull(SecureDbHelper.getInstance().loadUser("u4"));
        // A wrong gesture is rejected with a nonzero result.
        assertNotEquals(0, SecureDbHelper.getInstance().verifyKey("14780", sqlite3sec.ET_GESTURE));
        SecureDbHelper.close();
        // A wrong password fails here instead of starting the file over, so the next call still
        // finds the user.
        assertNotEquals(0, SecureDbHelper.openKeepExisting("u4", "pass124", sqlite3sec.ET_PASSWORD));
        SecureDbHelper.close();
        assertEquals(0, SecureDbHelper.openKeepExisting("u4", "pass123", sqlite3sec.ET_PASSWORD));
        assertNotNull(SecureDbHelper.getInstance().loadUser("u4"));
    }
}
