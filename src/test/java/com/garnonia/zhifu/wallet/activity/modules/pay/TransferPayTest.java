/*
 * Tests the transfer to a friend, and holds the shared payment helpers that other test classes
 * import. payer() and payee() create stub accounts, with only the payer logged in, and payScreen()
 * opens the transfer screen for a payee the way a chat does. next() fills in the amount and
 * remark, and opened() returns the cashier it starts. pay() enters the password and waits for
 * either an ending or an error dialog, and returnResult() hands the cashier's result back. Amounts
 * on screen are yuan, while stub balances are in fen.
 */
package com.garnonia.zhifu.wallet.activity.modules.pay;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.login;
import static com.garnonia.zhifu.wallet.activity.AppFixture.newPhone;
import static com.garnonia.zhifu.wallet.activity.AppFixture.wallet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.control.widget.CheckedRelativeLayout;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;

/** Transfer to a friend from chat: amount and remark, cashier, pay password. */
@RunWith(RobolectricTestRunner.class)
public class TransferPayTest {
    /**
     * Every account made by payee() gets this pay password, and the cashier tests type it in.
     */
    public static final String PAY_PASSWORD = "135790";

    /** Signs a payer up and logs in, with a balance (fen) on the server. */
    public static Account payer(long balance) {
        String phone = newPhone();
        login(phone, "24681357");
        // The balance is set on the stub account after login. The same Account object is returned
        // so tests can read its balance and trades later.
        wallet().users.get(phone).balance = balance;
        return wallet().users.get(phone);
    }

    /** TransferPayActivity as ChatActivity opens it for the peer. */
    public static TransferPayActivity payScreen(Account payee) {
        Intent chat = new Intent(RuntimeEnvironment.getApplication(), TransferPayActivity.class);
        // The payee goes in the "data" extra as a UserInfo. setup() takes the screen through its
        // lifecycle to resumed.
        chat.putExtra("data", new UserInfo(payee.userInfo()));
        return Robolectric.buildActivity(TransferPayActivity.class, chat).setup().get();
    }

    public static Account payee() {
        // The payee only exists on the stub and is not logged in.
        return wallet().addUser(newPhone(), "收款人", "110101199003074477", "24681357", PAY_PASSWORD);
    }

    /** Types the amount and remark and taps next. */
    public static void next(TransferPayActivity pay, String amount) {
        ((EditText) pay.findViewById(R.id.editText_transfer_money)).setText(amount);
        ((EditText) pay.findViewById(R.id.editText_transfer_remark)).setText("午饭钱");
        pay.findViewById(R.id.button_transfer_next).performClick();
    }

    /** The screen the app opens next, once it has opened one. */
    public static Activity opened() {
        // Waits until some activity has been started and then takes it, so a screen that opens
        // after a server reply is not missed.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return AppFixture.startNext();
    }

    /** The dialog the screen shows last, if it shows one besides its progress dialog. */
    public static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is also an AlertDialog, so it is left out here. A dialog that has
        // already been dismissed also counts as none shown.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /** Waits for the cashier's card list and balance, types the pay password and pays. */
    public static void pay(CashierActivity cashier, String password) {
        CheckedRelativeLayout account = cashier.findViewById(R.id.checkedrelativelayout_account_amount);
        // The balance option is checked only once the cashier has loaded the card list and the
        // balance, so the password is typed after that.
        await(account::isChecked);
        ((EditText) cashier.findViewById(R.id.editText_transfer_payment_password)).setText(password);
        cashier.findViewById(R.id.button_transfer_payment_ok).performClick();
        // The wait ends on success, when the cashier finishes, or on failure, when an error dialog
        // shows, so tests can check either case.
        await(() -> cashier.isFinishing() || shownDialog() != null);
    }

    /** Hands the cashier's result back to the screen that asked for it. */
    public static void returnResult(Activity caller, CashierActivity cashier) {
        // The cashier's result code and intent are passed to the caller with receiveResult, using
        // the cashier's own intent as the request.
        shadowOf(caller).receiveResult(cashier.getIntent(), shadowOf(cashier).getResultCode(),
                shadowOf(cashier).getResultIntent());
    }

    @Test
    public void transferMovesMoneyAndStoresTheTrade() {
        Account payee = payee();
        Account payer = payer(10000);
        TransferPayActivity pay = payScreen(payee);
        next(pay, "12.5");
        CashierActivity cashier = (CashierActivity) opened();
        assertEquals("12.50", ((TextView) cashier.findViewById(R.id.textView_transfer_payment_money)).getText().toString());
        pay(cashier, PAY_PASSWORD);
        assertEquals(Activity.RESULT_OK, shadowOf(cashier).getResultCode());
        returnResult(pay, cashier);

        // 10000 − 1250 = 8750 fen for the payer and 1250 for the payee. The trade keeps the remark
        // and the payee's userId.
        assertEquals(8750, payer.balance);
        assertEquals(1250, payee.balance);
        assertEquals("午饭钱", payer.trades.get(0).extraMsg);
        assertEquals(payee.userId, payer.trades.get(0).target.optString("userId"));
    }

    @Test
    public void overQuotaOrBalanceIsRefused() {
        payer(10000);
        TransferPayActivity pay = payScreen(payee());
        // A new user (level C) may send 1000 at a time.
        next(pay, "1000.01");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1000"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        next(pay, "100.01");
        CashierActivity cashier = (CashierActivity) opened();
        await(((CheckedRelativeLayout) cashier.findViewById(R.id.checkedrelativelayout_account_amount))::isChecked);
        ((EditText) cashier.findViewById(R.id.editText_transfer_payment_password)).setText(PAY_PASSWORD);
        assertFalse(cashier.findViewById(R.id.button_transfer_payment_ok).isEnabled());
    }

    @Test
    public void wrongPayPasswordShowsTheServersMessage() {
        Account payee = payee();
        payer(10000);
        next(payScreen(payee), "5");
        CashierActivity cashier = (CashierActivity) opened();
        pay(cashier, "999999");
        // The dialog shows the server's message, and the payee's balance stays at 0.
        assertEquals("支付密码错误", shadowOf(shownDialog()).getMessage().toString());
        assertEquals(0, payee.balance);
    }

    @Test
    public void shortBalanceIsMadeUpFromACard() {
        Account payee = payee();
        Account payer = payer(3000);
        // The payer has 3000 fen and sends 50.00, so the card chosen with it must cover 20.00.
        // After paying, the payer has 0 and the payee has 5000.
        payer.cards.add(new Account.Card("K" + payer.userId, "6222020212345678", "D", "0102", "ICBC", "中国工商银行"));
        next(payScreen(payee), "50");
        CashierActivity cashier = (CashierActivity) opened();
        await(((CheckedRelativeLayout) cashier.findViewById(R.id.checkedrelativelayout_account_amount))::isChecked);
        cashier.findViewById(R.id.checkedrelativelayout_bankcard).performClick();
        assertTrue(((TextView) cashier.findViewById(R.id.textview_pay_summary)).getText().toString().contains("20"));
        pay(cashier, PAY_PASSWORD);
        assertEquals(0, payer.balance);
        assertEquals(5000, payee.balance);
    }
}
