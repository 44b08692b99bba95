/*
 * Recharge and withdraw run end to end through the app's screens, and the results are checked on
 * the test server's account record rather than in the UI. ownPage creates a logged-in user, writes
 * a balance and a bound card straight into that user's server-side Account, and switches to the
 * personal page. confirm then fills in a money screen, presses OK and waits for a new dialog. The
 * server's balance is in hundredths of the typed amount: typing "100" on a zero balance leaves
 * 10000. The withdraw test runs twice from the same PrewithdrawActivity, so the balances carry
 * over from 10000 to 7000 and then to 5000.
 */
package com.garnonia.zhifu.wallet.activity.modules.withdraw;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.login;
import static com.garnonia.zhifu.wallet.activity.AppFixture.newPhone;
import static com.garnonia.zhifu.wallet.activity.AppFixture.wallet;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.PAY_PASSWORD;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.opened;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.modules.recharge.RechargeActivity;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Account;

/** Recharge and withdraw from the home screen's own page, with a card bound. */
@RunWith(RobolectricTestRunner.class)
public class RechargeWithdrawTest {

    /** A logged-in user with one bound debit card, on the home screen's own page. */
    public static HomeActivity ownPage(Account[] user, long balance) {
        // Each call logs in under a phone from newPhone, and the Account is then looked up in the
        // wallet server by that same phone.
        String phone = newPhone();
        HomeActivity home = login(phone, "24681357");
        // The one-element array hands the caller the server's own record, so later asserts on it
        // see the balance and trades the server changed.
        user[0] = wallet().users.get(phone);
        user[0].balance = balance;
        // The card goes into the server record only, so the app learns of it only through its
        // later server queries.
        user[0].cards.add(new Account.Card("K" + user[0].userId, "6222020212345678", "D", "0102", "ICBC", "中国工商银行"));
        // A bare ACTION_DOWN on the personal tab is enough to switch pages, and idling the main
        // looper lets that switch finish before the activity is returned.
        home.findViewById(R.id.navigationbar_personal).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Types amount and pay password into a money screen and confirms. */
    static void confirm(Activity screen, int amountField, int passwordField, int okButton, String amount) {
        ((EditText) screen.findViewById(amountField)).setText(amount);
        ((EditText) screen.findViewById(passwordField)).setText(PAY_PASSWORD);
        // The dialog already showing is remembered so that the wait below ends only on a dialog
        // raised by this click, not on one left over from an earlier step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(okButton).performClick();
        await(() -> shownDialog() != null && shownDialog() != before);
    }

    @Test
    public void rechargeFromABoundCard() {
        // This array receives the server's Account from ownPage.
        Account[] user = new Account[1];
        HomeActivity home = ownPage(user, 0);
        home.findViewById(R.id.personpage_recharge).performClick();
        RechargeActivity recharge = (RechargeActivity) opened();
        confirm(recharge, R.id.EditText_activity_recharge2_rechargemoney, R.id.EditText_activity_recharge2_password,
                R.id.Button_activity_recharge2_ok, "100");
        // A recharge of "100" on a zero balance gives 10000 in server units.
        assertEquals(10000, user[0].balance);
        // The newest trade sits at index 0, and its description is built from the bound card's
        // bank name set in ownPage.
        assertEquals("中国工商银行充值", user[0].trades.get(0).desc);
    }

    @Test
    public void withdrawToABoundCardAndToATypedNumber() {
        Account[] user = new Account[1];
        HomeActivity home = ownPage(user, 10000);
        // The page reads the balance the app last had: the server's new one is queried.
        AccountRequest.queryBalance(null);
        // The server's 10000 reads as 100 in the app, which matches the hundredths scale.
        await(() -> AppState.getInstance().getLoggedInUser().getAvailableBalance() == 100);
        home.findViewById(R.id.personpage_withdraw).performClick();
        PrewithdrawActivity pre = (PrewithdrawActivity) opened();

        pre.findViewById(R.id.Button_activity_getmoneynocard_ok).performClick();
        WithdrawActivity withdraw = (WithdrawActivity) opened();
        ((EditText) withdraw.findViewById(R.id.EditText_activity_getmoneyhavecard_paypassword)).setText(PAY_PASSWORD);
        // With the pay password typed and no amount, OK stays disabled, so the amount is what
        // enables it.
        assertFalse(withdraw.findViewById(R.id.Button_activity_getmoneyhavecard_ok).isEnabled());
        confirm(withdraw, R.id.EditText_activity_getmoneyhavecard_getmoneytitle,
                R.id.EditText_activity_getmoneyhavecard_paypassword, R.id.Button_activity_getmoneyhavecard_ok, "30");
        // 10000 less 30 × 100 leaves 7000.
        assertEquals(7000, user[0].balance);

        // The PrewithdrawActivity is still alive, so a card number is typed into it in place of
        // the bound card.
        pre.findViewById(R.id.EditText_activity_getmoneynocard_cardnumber).performClick();
        ((EditText) pre.findViewById(R.id.EditText_activity_getmoneynocard_cardnumber)).setText("6228480012345678");
        pre.findViewById(R.id.Button_activity_getmoneynocard_ok).performClick();
        withdraw = (WithdrawActivity) opened();
        confirm(withdraw, R.id.EditText_activity_getmoneyhavecard_getmoneytitle,
                R.id.EditText_activity_getmoneyhavecard_paypassword, R.id.Button_activity_getmoneyhavecard_ok, "20");
        // 7000 less 20 × 100 leaves 5000, and the trade's description names the bank the test
        // expects for the typed number, not the bound card's bank.
        assertEquals(5000, user[0].balance);
        assertTrue(user[0].trades.get(0).desc.contains("中国农业银行"));
    }
}
