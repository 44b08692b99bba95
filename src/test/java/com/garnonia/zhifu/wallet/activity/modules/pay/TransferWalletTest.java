/*
 * Drives the wallet-transfer screen through whole payments. Each test funds a payer with the
 * shared pay-test helpers and waits for the logged-in user's refreshed balance. It then opens the
 * screen from the home tab and commits a phone number, which makes the screen look up the number's
 * owner. Finally it pays in the cashier, hands the result back and checks the balances on the
 * server accounts. Other tests reuse fromHome to reach the same screen.
 */
package com.garnonia.zhifu.wallet.activity.modules.pay;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.newPhone;
import static com.garnonia.zhifu.wallet.activity.AppFixture.visibleText;
import static com.garnonia.zhifu.wallet.activity.AppFixture.wallet;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.PAY_PASSWORD;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.opened;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.pay;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.payer;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupTest;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Account;

/** Transfer to a phone number, from the home tab's row. */
@RunWith(RobolectricTestRunner.class)
public class TransferWalletTest {

    /** Taps the home tab's row of the screen and returns the screen it opens. */
    public static Activity fromHome(int row) {
        // Clicks the view on whatever home activity AppState holds, so a user must already be
        // logged in with home set up; opened() then returns the screen that this click started.
        AppState.getInstance().getHomeActivity().findViewById(row).performClick();
        return opened();
    }

    /** Types the number and leaves the field, which looks its owner up. */
    private static void number(TransferWalletActivity screen, String number) {
        EditText phone = screen.findViewById(R.id.edittext_transfer_phone);
        // Focus must be on the phone field before its text is set, and must then move away (next
        // line); the move ends editing the number, which is what triggers the owner lookup, so
        // setting the text alone does nothing.
        phone.requestFocus();
        phone.setText(number);
        screen.findViewById(R.id.editText_transfer_money).requestFocus();
    }

    @Test
    public void transferToAFriendsNumberMovesTheMoney() throws Exception {
        // The payer's server account holds 10000, which the app shows as 100 (see the wait below),
        // so server amounts are hundredths: typing 20 moves 2000, leaving 8000.
        Account payer = payer(10000);
        Account payee = GroupTest.account(GroupTest.friend("李四"));
        // Refreshes the logged-in user's balance; the screen is opened only after the balance
        // reads 100.
        AccountRequest.queryBalance(null);
        await(() -> AppState.getInstance().getLoggedInUser().getAvailableBalance() == 100);
        TransferWalletActivity screen = (TransferWalletActivity) fromHome(R.id.bubble_transfer_wallet);
        number(screen, payee.phone);
        TextView name = screen.findViewById(R.id.textview_transfer_name);
        // The payee's name appears only after the lookup has found the number's owner, so waiting
        // for it guarantees the payee is known before the amount is entered.
        await(() -> name.getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(R.id.editText_transfer_money)).setText("20");
        // a number cut short drops the payee: next does nothing until it is looked up again
        ((EditText) screen.findViewById(R.id.edittext_transfer_phone)).setText(payee.phone.substring(0, 10));
        screen.findViewById(R.id.button_transfer_next).performClick();
        number(screen, payee.phone);
        await(() -> name.getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.button_transfer_next).performClick();
        // opened() takes the next started activity, so this only holds if the earlier click with
        // the shortened number started nothing.
        CashierActivity cashier = (CashierActivity) opened();
        pay(cashier, PAY_PASSWORD);
        // Passes the cashier's result back to the transfer screen, which then shows the success
        // dialog checked below.
        returnResult(screen, cashier);
        assertEquals(8000, payer.balance);
        assertEquals(2000, payee.balance);
        assertEquals("转账成功 | 取消 | 发消息 |", visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    @Test
    public void transferToANumberWithoutAnAccount() {
        Account payer = payer(10000);
        AccountRequest.queryBalance(null);
        await(() -> AppState.getInstance().getLoggedInUser().getAvailableBalance() == 100);
        TransferWalletActivity screen = (TransferWalletActivity) fromHome(R.id.bubble_transfer_wallet);
        // A fresh number that no account owns, so the lookup finds nobody.
        String stranger = newPhone();
        // Leaving the number looks its owner up: nobody, so the payee's name is asked for.
        number(screen, stranger);
        EditText name = screen.findViewById(R.id.editText_transfer_name);
        await(() -> name.getVisibility() == View.VISIBLE);
        name.setText("王五");
        ((EditText) screen.findViewById(R.id.editText_transfer_money)).setText("8");
        screen.findViewById(R.id.button_transfer_next).performClick();
        CashierActivity cashier = (CashierActivity) opened();
        pay(cashier, PAY_PASSWORD);
        returnResult(screen, cashier);

        assertTrue(visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(screen.getString(R.string.str_transfer_success_notuser)));
        // Typing 8 means 800: the payer drops from 10000 to 9200, and with no account to credit,
        // the 800 is held on the server under the stranger's number as its first entry.
        assertEquals(9200, payer.balance);
        assertEquals(800, wallet().held.get(stranger).get(0).amount);
    }
}
